/*
 * Applies the changes in one Firestore promotions snapshot to the local database. Added or
 * modified documents are parsed into Promotion objects and inserted together after the loop.
 * Removed documents are deleted by id while the loop runs, before that insert.
 */
package com.example.servicestatusapp

import android.util.Log
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot

internal class TransitRepositoryListenToRemotePromotions(
    private val snapshot: QuerySnapshot,
    private val repository: TransitRepository,
) {
    suspend fun run() {
        val promotions = mutableListOf<Promotion>()
        snapshot.documentChanges.forEach { change ->
            val doc = change.document
            // A change with no string "id" field is skipped, removals included; the key comes from
            // this field and not from the Firestore document ID.
            val id = doc.getString("id") ?: return@forEach
            when (change.type) {
                DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                    try {
                        // A missing businessName or adText skips the change without logging.
                        // Missing coordinates default to 0.0, radius to 500.0 and expiry to 0.
                        promotions.add(
                            Promotion(
                                id = id,
                                businessName = doc.getString("businessName") ?: return@forEach,
                                adText = doc.getString("adText") ?: return@forEach,
                                couponCode = doc.getString("couponCode"),
                                targetServiceId = doc.getString("targetServiceId"),
                                lat = doc.getDouble("lat") ?: 0.0,
                                lng = doc.getDouble("lng") ?: 0.0,
                                radiusMeters = doc.getDouble("radiusMeters") ?: 500.0,
                                expiryTimestamp = doc.getLong("expiryTimestamp") ?: 0L
                            )
                        )
                    } catch (e: Exception) { Log.e("TransitRepository", "Error parsing remote promotion: ${e.message}") }
                }
                DocumentChange.Type.REMOVED -> repository.statusReportDao.deletePromotion(id)
            }
        }

        // The insert is only called when at least one promotion parsed, so a snapshot holding only
        // removals makes no insert call.
        if (promotions.isNotEmpty()) {
            repository.statusReportDao.insertPromotions(promotions)
        }
    }
}
