/*
 * Lets Room store FerryStatus as its enum name and read it back.
 */
package com.example.servicestatusapp

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun fromStatus(status: FerryStatus): String {
        return status.name
    }

    @TypeConverter
    fun toStatus(value: String): FerryStatus {
        return try {
            FerryStatus.valueOf(value)
        } catch (e: IllegalArgumentException) {
            // Unknown stored names fall back to NORMAL instead of throwing.
            FerryStatus.NORMAL
        }
    }
}
