package com.example.servicestatusapp

object ConsensusEngine {

    /**
     * Majority status among this service's reports inside the window, e.g. with the 2-hour default
     * only reports from the last 7,200,000 ms count.
     */
    fun calculateConsensus(
        serviceId: String,
        allReports: List<StatusReport>,
        consensusWindowMs: Long = AppConfig.DEFAULT.consensusWindowMs
    ): ServiceStatusConsensus {
        val reportsForService = allReports.filter { it.serviceId == serviceId }
        val currentTime = System.currentTimeMillis()
        
        // Filter reports made within the specified Recency Window
        val windowStartTime = currentTime - consensusWindowMs
        val recentReports = reportsForService.filter { it.timestamp >= windowStartTime }

        // Stale or absent reports give isRecent false and count 0; with no report at all the
        // status is NORMAL and lastReportTimestamp is null.
        if (recentReports.isEmpty()) {
            // No recent reports. Check if there's any historical report.
            val lastReport = reportsForService.maxByOrNull { it.timestamp }
            return if (lastReport != null) {
                ServiceStatusConsensus(
                    status = lastReport.status,
                    lastReportTimestamp = lastReport.timestamp,
                    isRecent = false,
                    reportCount = 0
                )
            } else {
                ServiceStatusConsensus(
                    status = FerryStatus.NORMAL,
                    lastReportTimestamp = null,
                    isRecent = false,
                    reportCount = 0
                )
            }
        }

        // Count status frequencies
        val statusCounts = recentReports.groupingBy { it.status }.eachCount()
        
        // Find status with highest count. If tie, pick the status with the higher enum ordinal.
        val consensusEntry = statusCounts.entries.maxWithOrNull(
            compareBy<Map.Entry<FerryStatus, Int>> { it.value }.thenBy { it.key.ordinal }
        )

        // The entry is never null here because recentReports is non-empty.
        val consensusStatus = consensusEntry?.key ?: FerryStatus.NORMAL
        val latestTimestamp = recentReports.maxOfOrNull { it.timestamp }

        // The count covers all recent reports, not just the winning ones: 3 votes against 2 give
        // 5.
        return ServiceStatusConsensus(
            status = consensusStatus,
            lastReportTimestamp = latestTimestamp,
            isRecent = true,
            reportCount = recentReports.size
        )
    }
}
