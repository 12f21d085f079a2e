/*
 * A fixed location with a display label and coordinates; OUT_OF_RANGE is its only value.
 */
package com.example.servicestatusapp

enum class SimulatedLocation(val displayName: String, val lat: Double, val lng: Double) {
    OUT_OF_RANGE("Remote / Out of Range", 9.5, 76.5)
}
