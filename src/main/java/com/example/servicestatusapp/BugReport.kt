/*
 * Holds one filed bug report with its reporter, time and device details.
 */
package com.example.servicestatusapp

data class BugReport(
    val id: String,
    val category: String,
    val description: String,
    val timestamp: Long,
    val reporterId: String,
    val deviceInfo: String
)
