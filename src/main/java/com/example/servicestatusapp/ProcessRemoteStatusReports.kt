/*
 * Applies one Firestore snapshot's document changes to the local status report table. Added or
 * modified documents are parsed into StatusReport objects and inserted together in one batch at
 * the end. Removed documents are deleted immediately, keyed by their id field.
 */
package com.example.servicestatusapp

import android.util.Log

internal suspend fun processRemoteStatusReports(
    snapshot: com.google.firebase.firestore.QuerySnapshot,
    repository: TransitRepository
) {
    val reportsToInsert = mutableListOf<StatusReport>()
    for (dc in snapshot.documentChanges) {
        val doc = dc.document
        // A change whose document has no "id" string is skipped entirely, including removals.
        val id = doc.getString("id") ?: continue
        when (dc.type) {
            com.google.firebase.firestore.DocumentChange.Type.ADDED,
            com.google.firebase.firestore.DocumentChange.Type.MODIFIED -> {
                try {
                    // A continue inside this try jumps straight to the next change, so a report
                    // missing serviceId or status is dropped without any log line.
                    val serviceId = doc.getString("serviceId") ?: continue
                    val statusName = doc.getString("status") ?: continue
                    val comment = doc.getString("comment")
                    val timestamp = doc.getLong("timestamp") ?: 0L
                    val reporterId = doc.getString("reporterId") ?: ""
                    // An unrecognised status name falls back to NORMAL instead of dropping the
                    // report.
                    val status = try { FerryStatus.valueOf(statusName) } catch (e: IllegalArgumentException) { FerryStatus.NORMAL }
                    reportsToInsert.add(StatusReport(id, serviceId, status, comment, timestamp, reporterId))
                } catch (e: Exception) {
                    Log.e("TransitRepository", "Error parsing remote report: ${e.message}")
                }
            }
            com.google.firebase.firestore.DocumentChange.Type.REMOVED -> {
                repository.statusReportDao.deleteStatusReport(id)
            }
        }
    }
    // Skips the DAO call when nothing was parsed.
    if (reportsToInsert.isNotEmpty()) {
        repository.statusReportDao.insertStatusReports(reportsToInsert)
    }
}
