package com.example.servicestatusapp

/**
 * A single object, so all uses share one stateless instance.
 */
internal object NoOpAction : Function0<Unit> {

    override fun invoke() {
        // No-op default callback
    }
}
