/*
 * Orders services by the distance from the active location to the nearer of each service's two
 * terminals, closest first. The active latitude and longitude are read with !!, so it must only be
 * used when both are set, as filterServices checks.
 */
package com.example.servicestatusapp

import android.location.Location

internal class DistanceToTerminalComparator(
        private val activeLocation: ActiveLocation
    ) : Comparator<Service> {
        override fun compare(a: Service, b: Service): Int {
            // Each service's distance is the nearer of its two terminals in meters, e.g. terminals
            // at 300 m and 1200 m give 300 m.
            val distA = minOf(
                FloatArray(1).apply { Location.distanceBetween(activeLocation.lat!!, activeLocation.lng!!, a.terminalALat, a.terminalALng, this) }[0],
                FloatArray(1).apply { Location.distanceBetween(activeLocation.lat!!, activeLocation.lng!!, a.terminalBLat, a.terminalBLng, this) }[0]
            )
            val distB = minOf(
                FloatArray(1).apply { Location.distanceBetween(activeLocation.lat!!, activeLocation.lng!!, b.terminalALat, b.terminalALng, this) }[0],
                FloatArray(1).apply { Location.distanceBetween(activeLocation.lat!!, activeLocation.lng!!, b.terminalBLat, b.terminalBLng, this) }[0]
            )
            return distA.compareTo(distB)
        }
    }
