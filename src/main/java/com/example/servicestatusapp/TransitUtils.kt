/*
 * Computes great-circle distances with the haversine formula on a spherical Earth of fixed radius.
 */
package com.example.servicestatusapp

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object TransitUtils {
    private const val EARTH_RADIUS_KM = 6371.0

    /** Great-circle distance in kilometres between two points given in degrees. */
    fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // a is the squared half-chord between the points, so 2·asin(√a) is the central angle in
        // radians, and multiplying by the radius gives kilometres.
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }
}
