/*
 * Pairs a FerryStatus with the latest report time, a recency flag and a report count (default 0).
 */
package com.example.servicestatusapp

data class ServiceStatusConsensus(
    val status: FerryStatus,
    val lastReportTimestamp: Long?,
    val isRecent: Boolean,
    val reportCount: Int = 0
)
