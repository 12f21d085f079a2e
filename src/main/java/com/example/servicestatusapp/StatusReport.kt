package com.example.servicestatusapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by id alone, so reports sharing an id overwrite one another.
 */
@Entity(tableName = "status_reports")
data class StatusReport(
    @PrimaryKey val id: String,
    val serviceId: String = "fort_kochi_VYPIN", // Fixed for our default service
    val status: FerryStatus,
    val comment: String?,
    val timestamp: Long,

    // Identifies who submitted the report, used for anti-spam checks
    val reporterId: String
)
