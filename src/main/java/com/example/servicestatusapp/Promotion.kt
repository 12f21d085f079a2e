/*
 * Room row for the promotions table, keyed by id: a business ad with an optional coupon and target
 * service, bounded by radiusMeters around lat/lng and by expiryTimestamp.
 */
package com.example.servicestatusapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "promotions")
data class Promotion(
    @PrimaryKey val id: String,
    val businessName: String,
    val adText: String,
    val couponCode: String?, // null if no coupon
    val targetServiceId: String?,
    val lat: Double,
    val lng: Double,
    val radiusMeters: Double,
    val expiryTimestamp: Long
)
