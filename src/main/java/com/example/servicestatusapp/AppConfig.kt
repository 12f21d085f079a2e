/*
 * Holds tunable timing, distance and retention settings. ConsensusEngine falls back to DEFAULT's
 * consensusWindowMs when the caller passes no window.
 */
package com.example.servicestatusapp

data class AppConfig(
    val consensusWindowMs: Long,
    val reportCooldownMs: Long,
    val geofenceRadiusM: Float,
    val reportTtlDays: Int,
    val maintenanceMessage: String = ""
) {
    companion object {
        val DEFAULT = AppConfig(
            consensusWindowMs = 7_200_000L,    // Default (2 hours)
            reportCooldownMs = 900_000L,        // Default (15 mins)
            geofenceRadiusM = 500f,
            reportTtlDays = 7,
            maintenanceMessage = ""
        )
    }
}
