/*
 * Room DAO for the app's local tables: status reports, services, promotions and user favorites.
 * Methods returning Flow are observed by Room and emit a fresh list whenever their tables change.
 * Suspend methods do single reads or writes and must be called from a coroutine. Favorites are
 * keyed by serviceId, and their ids also protect matching promotions from the promotion delete
 * queries.
 */
package com.example.servicestatusapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StatusReportDao {
    /**
     * With REPLACE, inserting a report whose id already exists overwrites the stored row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReport(report: StatusReport)

    @Query("SELECT * FROM status_reports ORDER BY timestamp DESC")
    fun getAllReportsFlow(): Flow<List<StatusReport>>

    // Anti-spam: latest report time of a specific reporter for a service
    @Query("SELECT MAX(timestamp) FROM status_reports WHERE serviceId = :serviceId AND reporterId = :reporterId")
    suspend fun getLastReportTimestamp(serviceId: String, reporterId: String): Long?

    // Per-service reports, newest first
    @Query("SELECT * FROM status_reports WHERE serviceId = :serviceId ORDER BY timestamp DESC")
    fun getReportsForServiceFlow(serviceId: String): Flow<List<StatusReport>>

    /**
     * Runs the same query as getAllReportsFlow but returns one snapshot instead of a stream.
     */
    @Query("SELECT * FROM status_reports ORDER BY timestamp DESC")
    suspend fun getAllReports(): List<StatusReport>

    @Query("SELECT * FROM services")
    fun getAllServicesFlow(): Flow<List<Service>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertService(service: Service)

    @Query("SELECT * FROM promotions")
    fun getAllPromotionsFlow(): Flow<List<Promotion>>

    // Favorites operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favorite: UserFavorite)

    /**
     * Deleting a serviceId that is not a favorite changes no rows.
     */
    @Query("DELETE FROM user_favorites WHERE serviceId = :serviceId")
    suspend fun deleteFavorite(serviceId: String)

    /**
     * Emits only the favorited ids, not whole UserFavorite rows.
     */
    @Query("SELECT serviceId FROM user_favorites")
    fun getAllFavoritesFlow(): Flow<List<String>>

    /**
     * EXISTS yields 1 or 0, which Room maps to true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM user_favorites WHERE serviceId = :serviceId)")
    suspend fun isFavorite(serviceId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServices(services: List<Service>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStatusReports(reports: List<StatusReport>)

    /**
     * Clears only the services table; reports, promotions and favorites are kept.
     */
    @Query("DELETE FROM services")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPromotions(promotions: List<Promotion>)

    @Query("DELETE FROM services WHERE id = :serviceId")
    suspend fun deleteService(serviceId: String)

    // Purges reports strictly older than the cutoff; returns the number removed
    @Query("DELETE FROM status_reports WHERE timestamp < :cutoffTimestamp")
    suspend fun deleteReportsOlderThan(cutoffTimestamp: Long): Int

    // Spares user favorites (serviceIds that exist in the favorites table)
    @Query("DELETE FROM promotions WHERE id NOT IN (SELECT serviceId FROM user_favorites)")
    suspend fun clearAllPromotions()

    // Deletes a single report by its id
    @Query("DELETE FROM status_reports WHERE id = :reportId")
    suspend fun deleteStatusReport(reportId: String)

    // Deletes a single promotion unless it has been favorited
    @Query("DELETE FROM promotions WHERE id = :promoId AND id NOT IN (SELECT serviceId FROM user_favorites)")
    suspend fun deletePromotion(promoId: String)
}
