/*
 * Uploads one Promotion to the Firestore "promotions" collection as a field map, suspending until
 * the write completes and logging the outcome rather than throwing it.
 */
package com.example.servicestatusapp

import android.util.Log
import kotlinx.coroutines.tasks.await

internal class TransitRepositoryAddPromotion(
    private val promotion: Promotion,
    private val repository: TransitRepository,
) {
    suspend fun run() {
        try {
            val promoData = hashMapOf(
                "id" to promotion.id,
                "businessName" to promotion.businessName,
                "adText" to promotion.adText,
                "couponCode" to promotion.couponCode,
                "targetServiceId" to promotion.targetServiceId,
                "lat" to promotion.lat,
                "lng" to promotion.lng,
                "radiusMeters" to promotion.radiusMeters,
                "expiryTimestamp" to promotion.expiryTimestamp
            )
            // The document ID is the promotion's own id, so uploading the same promotion again
            // overwrites the earlier document instead of adding a second one.
            repository.firestore.collection("promotions").document(promotion.id).set(promoData).await()
            Log.d("TransitRepository", "Promotion uploaded successfully: ${promotion.businessName}")
        } catch (e: Exception) {
            // Every exception, including one raised by await, ends here, so callers of run()
            // cannot tell whether the write succeeded.
            Log.e("TransitRepository", "Failed to upload promotion: ${e.message}", e)
        }
    }
}
