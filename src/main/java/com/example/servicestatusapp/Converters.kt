package com.example.servicestatusapp

class Converters {
    fun fromStatus(status: FerryStatus): String {
        return status.name
    }

    /**
     * Unknown or renamed names map to NORMAL instead of throwing.
     */
    fun toStatus(value: String): FerryStatus {
        return try {
            FerryStatus.valueOf(value)
        } catch (e: IllegalArgumentException) {
            FerryStatus.NORMAL
        }
    }
}
