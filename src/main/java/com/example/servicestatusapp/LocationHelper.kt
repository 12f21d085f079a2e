package com.example.servicestatusapp

import android.location.Location

object LocationHelper {

    // Two ferry terminal locations used as geofence center points.
    private const val FORT_KOCHI_LAT = 9.9697
    private const val FORT_KOCHI_LNG = 76.2443

    private const val VYPIN_LAT = 9.9806
    private const val VYPIN_LNG = 76.2483

    // Radius in meters around each ferry terminal for geofence check.
    private const val ALLOWED_RADIUS_METERS = 500f

    /**
     * This returns true within 500 m of either terminal. Fort Kochi is checked first and
     * short-circuits.
     */
    fun isWithinGeofence(latitude: Double, longitude: Double): Boolean {
        // distanceBetween writes the metres into results[0]. The second check overwrites the first
        // value.
        val results = FloatArray(1)

        // Check if user is near Fort Kochi terminal
        Location.distanceBetween(latitude, longitude, FORT_KOCHI_LAT, FORT_KOCHI_LNG, results)
        // The limit is inclusive: exactly 500 m counts as inside.
        if (results[0] <= ALLOWED_RADIUS_METERS) {
            return true
        }

        // Check if user is near Vypin terminal
        Location.distanceBetween(latitude, longitude, VYPIN_LAT, VYPIN_LNG, results)
        return results[0] <= ALLOWED_RADIUS_METERS
    }
}
