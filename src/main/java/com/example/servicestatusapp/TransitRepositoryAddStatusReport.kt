/*
 * Writes one StatusReport to the Firestore "status_reports" collection keyed by the report's id,
 * suspending until the write finishes and logging errors instead of rethrowing them.
 */
package com.example.servicestatusapp

import android.util.Log
import kotlinx.coroutines.tasks.await

internal class TransitRepositoryAddStatusReport(
    private val report: StatusReport,
    private val repository: TransitRepository,
) {
    suspend fun run() {
        try {
            // The status enum is stored as its name string, so renaming an enum constant changes
            // the value written to new documents.
            val reportData = hashMapOf(
                "id" to report.id,
                "serviceId" to report.serviceId,
                "status" to report.status.name,
                "comment" to report.comment,
                "timestamp" to report.timestamp,
                "reporterId" to report.reporterId
            )
            repository.firestore.collection("status_reports").document(report.id).set(reportData).await()
            Log.d("TransitRepository", "Status report successfully synced to Firestore: ${report.id}")
        } catch (e: Exception) {
            Log.e("TransitRepository", "Error saving status report to Firestore: ${e.message}", e)
        }
    }
}
