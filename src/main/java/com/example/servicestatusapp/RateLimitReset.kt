package com.example.servicestatusapp

import kotlinx.coroutines.delay

internal class RateLimitReset(
    private val viewModel: StatusViewModel,
) {
    // Hides the rate limit message after a short pause
    suspend fun clear() {
        // If cancelled during this delay, the message is never cleared.
        delay(4000)
        viewModel._rateLimitMessage.value = null
    }
}
