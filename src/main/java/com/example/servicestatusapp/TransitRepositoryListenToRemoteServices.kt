/*
 * Applies the changes in one Firestore services snapshot to the local database. Added or modified
 * documents become Service objects keyed by their Firestore document ID, removals are deleted at
 * once, and the collected services are inserted in one call at the end. Before that insert, a
 * dedup pass deletes local services whose names match incoming ones case-insensitively but whose
 * IDs are absent from the snapshot's documents, so a service is not kept under two IDs.
 */
package com.example.servicestatusapp

import android.util.Log
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.first

internal class TransitRepositoryListenToRemoteServices(
    private val snapshot: QuerySnapshot,
    private val repository: TransitRepository,
) {
    suspend fun run() {
        val services = mutableListOf<Service>()
        snapshot.documentChanges.forEach { change ->
            val doc = change.document
            // The key is the document ID rather than a stored field, so every change, removals
            // included, has a usable key.
            val fsId = doc.id
            when (change.type) {
                DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                    try {
                        // A missing name, type or terminal name skips the change silently. Place
                        // IDs and creatorId default to empty strings, and coordinates and the
                        // timestamp default to zero.
                        services.add(
                            Service(
                                id = fsId,
                                name = doc.getString("name") ?: return@forEach,
                                type = doc.getString("type") ?: return@forEach,
                                terminalAName = doc.getString("terminalAName") ?: return@forEach,
                                terminalAPlaceId = doc.getString("terminalAPlaceId") ?: "",
                                terminalALat = doc.getDouble("terminalALat") ?: 0.0,
                                terminalALng = doc.getDouble("terminalALng") ?: 0.0,
                                terminalBName = doc.getString("terminalBName") ?: return@forEach,
                                terminalBPlaceId = doc.getString("terminalBPlaceId") ?: "",
                                terminalBLat = doc.getDouble("terminalBLat") ?: 0.0,
                                terminalBLng = doc.getDouble("terminalBLng") ?: 0.0,
                                createdTimestamp = doc.getLong("createdTimestamp") ?: 0L,
                                creatorId = doc.getString("creatorId") ?: ""
                            )
                        )
                    } catch (e: Exception) { Log.e("TransitRepository", "Error parsing remote service: ${e.message}") }
                }
                DocumentChange.Type.REMOVED -> repository.statusReportDao.deleteService(fsId)
            }
        }

        // With nothing to insert the dedup pass is skipped too, so a snapshot holding only
        // removals never deletes anything by name.
        if (services.isEmpty()) return

        // ── Cross-ID deduplication pass ───────────────────────────────────────────
        // Before inserting the remote services, delete any local entry whose name
        // (case-insensitive) matches a remote service in the batch but whose ID is not a
        // document of the remote collection.
        val localServices = repository.statusReportDao.getAllServicesFlow().first()
        val remoteNames = services.map { it.name.lowercase() }.toSet()
        // snapshot.documents lists every document in the query result, not just the changed ones.
        // A local service whose ID exists remotely is therefore kept even if it did not change in
        // this snapshot.
        val remoteIds   = snapshot.documents.map { it.id }.toSet()
        // For example, a local "Ferry X" with id local-1 and an incoming "ferry x" with id abc:
        // the names match after lowercasing and local-1 is not among the document IDs, so local-1
        // is deleted.
        localServices
            .filter { local ->
                local.name.lowercase() in remoteNames && local.id !in remoteIds
            }
            .forEach { stale ->
                Log.d("TransitRepository", "Dedup: removing stale local service '${stale.name}' (id=${stale.id}) superseded by Firestore entry.")
                repository.statusReportDao.deleteService(stale.id)
            }

        // The insert runs after the dedup deletions, so a service removed under an old local ID
        // remains only under its Firestore ID.
        repository.statusReportDao.insertServices(services)
    }
}
