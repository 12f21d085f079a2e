package com.example.servicestatusapp

/**
 * Holds no state, so every instance returns the same results.
 */
internal class SmartSeedingResult {
    // Passes the flag through unchanged
    suspend fun result(enabled: Boolean): Boolean = enabled
}
