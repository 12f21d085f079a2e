package com.example.servicestatusapp

import android.location.Location

internal fun StatusViewModel.activePromotions(
        promotions: List<Promotion>,
        activeLocation: ActiveLocation
    ): List<Promotion> {
        // Wall-clock time; a promotion expiring exactly now counts as expired.
        val currentTime = System.currentTimeMillis()
        // Filter out expired promotions
        val nonExpired = promotions.filter { it.expiryTimestamp > currentTime }

        // If location is active and we have coordinates, filter by distance
        val filteredByDistance = if (activeLocation.isActive && activeLocation.lat != null && activeLocation.lng != null) {
            nonExpired.filter { promo ->
                val results = FloatArray(1)
                // Writes the distance in metres into results[0]; a promotion exactly at its radius
                // still matches.
                Location.distanceBetween(activeLocation.lat!!, activeLocation.lng!!, promo.lat, promo.lng, results)
                results[0] <= promo.radiusMeters
            }
        } else {
            // Without an active location, all non-expired promotions are kept
            nonExpired
        }

        // Fall back to a built-in promotion when nothing applies
        return if (filteredByDistance.isEmpty()) {
            // A Long.MAX_VALUE expiry means the fallback never expires; its zero coordinates and
            // radius are never checked.
            listOf(
                Promotion(
                    "sample_home_ad_fallback",
                    "Harbor View Holiday Home",
                    "A popular B&B in Fort Kochi (Rated 9+) Show this screen for 25% off.",
                    "HARBOR25",
                    null,
                    0.0,
                    0.0,
                    0.0,
                    Long.MAX_VALUE
                )
            )
        } else {
            filteredByDistance
        }
    }
