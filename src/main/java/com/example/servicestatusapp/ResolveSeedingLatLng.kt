/*
 * Picks the seeding coordinates: the active location only when both its latitude and longitude are
 * set, else the device location, else null.
 */
package com.example.servicestatusapp

import android.location.Location

internal fun StatusViewModel.resolveSeedingLatLng(location: Location?, activeLocation: ActiveLocation): Pair<Double, Double>? {
        return if (activeLocation.isActive && activeLocation.lat != null && activeLocation.lng != null) {
            Pair(activeLocation.lat!!, activeLocation.lng!!)
        } else if (location != null) {
            Pair(location.latitude, location.longitude)
        } else {
            null
        }
    }
