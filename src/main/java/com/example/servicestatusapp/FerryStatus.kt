/*
 * Fixed set of three service states, each pairing a short display label with a longer description.
 */
package com.example.servicestatusapp

enum class FerryStatus(val displayName: String, val description: String) {
    NORMAL("Normal Service", "Service is running on schedule."),
    REDUCED("Reduced Service", "Service is experiencing delays or reduced capacity."),
    SUSPENDED("Service Suspended", "Service is fully suspended.")
}
