/*
 * Keeps a local DAO cache in step with Firestore and sends user actions to the server.
 * Construction sets up the Firestore cache, signs in anonymously if no user is present, then
 * attaches snapshot listeners on services, status reports and promotions. Each snapshot is handed
 * to a helper runner on a shared IO scope, which writes the DAO. Most writes, such as addService
 * and renameService, go only to Firestore and reach the cache through those listeners, while reads
 * return DAO flows directly. Favorites live in the DAO and mirror FCM topic subscriptions named
 * service_<id>, and app thresholds are fetched on demand with a fallback for each field.
 */
package com.example.servicestatusapp

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Repository combining remote Firestore data with the local DAO cache.
 */
class TransitRepository(
    internal val statusReportDao: StatusReportDao,
    internal val firestore: FirebaseFirestore
) {
    /**
     * All background writes, snapshot handlers and the expiry sweep are launched here. This class
     * never cancels the scope, so launched work keeps running after the caller returns.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The order matters: settings are applied before any listener or query touches Firestore. The
     * promotion sweep is launched independently and may run alongside the first snapshots.
     */
    init {
        // The catch lets construction continue with Firestore's default cache if the settings call
        // throws, for example when the instance has already been used.
        try {
            // 1. Enable Firestore Offline Support (Persistence Cache enabled!) with 100MB local cache limit
            val firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(
                    PersistentCacheSettings.newBuilder()
                        .setSizeBytes(100L * 1024 * 1024)
                        .build()
                )
                .build()
            // The size is 100 * 1024 * 1024 = 104,857,600 bytes of on-device cache.
            firestore.setFirestoreSettings(firestoreSettings)

            // 2. Enable Auto-indexing of persistent cache queries
            firestore.persistentCacheIndexManager?.enableIndexAutoCreation()
            Log.d("TransitRepository", "Firestore offline cache & auto-indexing enabled.")
        } catch (e: Exception) {
            Log.e("TransitRepository", "Error setting Firestore settings: ${e.message}", e)
        }

        // Every branch below ends by starting all three listeners. If anonymous sign-in fails,
        // they are still attached, and reads then depend on what the server permits without a
        // user.
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnSuccessListener { result ->
                    Log.d("TransitRepository", "Firebase Anonymous Auth success. UID: ${result.user?.uid}")
                    listenToRemoteServices()
                    listenToRemoteStatusReports()
                    listenToRemotePromotions()
                }
                .addOnFailureListener { e ->
                    Log.e("TransitRepository", "Firebase Anonymous Auth failed: ${e.message}", e)
                    listenToRemoteServices()
                    listenToRemoteStatusReports()
                    listenToRemotePromotions()
                }
        } else {
            Log.d("TransitRepository", "Firebase Anonymous Auth already signed in. UID: ${auth.currentUser?.uid}")
            listenToRemoteServices()
            listenToRemoteStatusReports()
            listenToRemotePromotions()
        }

        // Clean up expired promotions on initialization
        scope.launch {
            try {
                // first() takes one emission of the promotions flow, so only rows present at that
                // moment are checked.
                for (promo in statusReportDao.getAllPromotionsFlow().first()) {
                    // A promotion expiring at 1,000 ms is deleted when the clock reads 2,000 ms.
                    // One expiring exactly now is kept, because the test is strictly less than.
                    if (promo.expiryTimestamp < System.currentTimeMillis()) {
                        statusReportDao.deletePromotion(promo.id)
                    }
                }
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error cleaning up expired promotions: ${e.message}")
            }
        }
    }

    // --- Remote-Config Driven App Config ---

    /**
     * Fetches tunable thresholds from Firestore app_config/defaults,
     * with graceful fallback to AppConfig.DEFAULT if the doc is absent or unreachable.
     */
    suspend fun fetchAppConfig(): AppConfig = withContext(Dispatchers.IO) {
        // Each field falls back on its own. A document holding only report_ttl_days = 14 gives a
        // TTL of 14 and defaults for the rest. Any read or network failure returns the whole
        // default object.
        try {
            val doc = firestore.collection("app_config")
                .document("defaults")
                .get()
                .await()
            if (doc.exists()) {
                // The geofence radius is stored as a double and narrowed to Float, and the TTL is
                // read as a Long and narrowed to Int, to match AppConfig's types.
                val config = AppConfig(
                    consensusWindowMs  = (doc.getLong("consensus_window_ms")  ?: AppConfig.DEFAULT.consensusWindowMs),
                    reportCooldownMs   = (doc.getLong("report_cooldown_ms")   ?: AppConfig.DEFAULT.reportCooldownMs),
                    geofenceRadiusM    = ((doc.getDouble("geofence_radius_m") ?: AppConfig.DEFAULT.geofenceRadiusM.toDouble()).toFloat()),
                    reportTtlDays      = (doc.getLong("report_ttl_days")      ?: AppConfig.DEFAULT.reportTtlDays.toLong()).toInt(),
                    maintenanceMessage = (doc.getString("maintenance_message") ?: AppConfig.DEFAULT.maintenanceMessage)
                )
                Log.d("TransitRepository", "AppConfig loaded from Firestore: $config")
                config
            } else {
                Log.d("TransitRepository", "app_config/defaults not found — using hardcoded defaults.")
                AppConfig.DEFAULT
            }
        } catch (e: Exception) {
            Log.w("TransitRepository", "Failed to fetch app_config — using defaults. Error: ${e.message}")
            AppConfig.DEFAULT
        }
    }

    // --- Local DB Cache Reads ---

    fun getLocalServices(): Flow<List<Service>> = statusReportDao.getAllServicesFlow()

    fun getLocalReports(): Flow<List<StatusReport>> = statusReportDao.getAllReportsFlow()

    fun getLocalFavorites(): Flow<List<String>> = statusReportDao.getAllFavoritesFlow()

    fun getLocalPromotions(): Flow<List<Promotion>> = statusReportDao.getAllPromotionsFlow()

    /**
     * The work runs asynchronously in a helper runner that receives this repository, so the call
     * returns before anything is stored.
     */
    fun addPromotion(promotion: Promotion) {
        scope.launch { TransitRepositoryAddPromotion(promotion, this@TransitRepository).run() }
    }

    fun getLocalStatusReports(serviceId: String): Flow<List<StatusReport>> = statusReportDao.getReportsForServiceFlow(serviceId)

    // --- Offline Favorites Toggle ---

    suspend fun toggleFavorite(serviceId: String) {
        // The FCM topic name is derived from the id, so service "abc" maps to topic "service_abc".
        // toggleFavorite and syncFcmSubscriptions must build it the same way.
        val topic = "service_$serviceId"
        // The local row changes before the subscription call. A messaging error is only logged and
        // does not undo the favorite change.
        if (!statusReportDao.isFavorite(serviceId)) {
            statusReportDao.insertFavorite(UserFavorite(serviceId))
            // Subscribe
            try {
                // The returned task is not awaited, so the log line records that the request was
                // made, not that it completed.
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                Log.d("TransitRepository", "Subscribed to FCM topic: $topic")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error subscribing to FCM topic $topic: ${e.message}")
            }
        } else {
            statusReportDao.deleteFavorite(serviceId)
            // Unsubscribe
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                Log.d("TransitRepository", "Unsubscribed from FCM topic: $topic")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error unsubscribing from FCM topic $topic: ${e.message}")
            }
        }
    }

    /**
     * This only adds subscriptions for current favorites and never removes any. An exception on
     * one topic stops the loop for the remaining favorites.
     */
    suspend fun syncFcmSubscriptions() {
        try {
            val localFav = statusReportDao.getAllFavoritesFlow().first()
            Log.d("TransitRepository", "Synchronizing FCM subscriptions for favorites: $localFav")
            for (fav in localFav) {
                val topic = "service_$fav"
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                Log.d("TransitRepository", "Ensured subscription to FCM topic: $topic")
            }
        } catch (e: Exception) {
            Log.e("TransitRepository", "Error synchronizing FCM subscriptions: ${e.message}", e)
        }
    }

    // --- Remote Database Writes ---

    fun addService(service: Service) {
        // The service is written only to Firestore. The local row appears when the services
        // listener receives the resulting snapshot. set() replaces any existing document with the
        // same id.
        scope.launch {
            try {
                firestore.collection("services")
                    .document(service.id)
                    .set(service)
                    .await()
                Log.d("TransitRepository", "Service successfully synced to Firestore: ${service.name}")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error saving service to Firestore: ${e.message}", e)
            }
        }
    }

    /**
     * This skips Firestore entirely, so the row exists only in this device's DAO.
     */
    fun addServiceLocalOnly(service: Service) {
        scope.launch {
            try {
                statusReportDao.insertService(service)
                Log.d("TransitRepository", "Service saved locally only (not synced to Firestore): ${service.name}")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error saving service locally: ${e.message}", e)
            }
        }
    }

    /**
     * Documents are matched on creatorId "auto_seeder" and deleted one at a time, each awaited. A
     * failure partway leaves the later ones in place and skips the summary log.
     */
    fun cleanupAutoSeededFirestoreServices() {
        scope.launch {
            try {
                val snapshot = firestore.collection("services")
                    .whereEqualTo("creatorId", "auto_seeder")
                    .get()
                    .await()
                
                for (doc in snapshot.documents) {
                    doc.reference.delete().await()
                    Log.d("TransitRepository", "Deleted auto-seeded Firestore service: ${doc.id}")
                }
                Log.d("TransitRepository", "Auto-seeded Firestore cleanup complete. Removed ${snapshot.size()} documents.")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error during auto-seeded cleanup: ${e.message}", e)
            }
        }
    }

    /**
     * update() changes only the name field and fails if no document has that id. The cache picks
     * up the new name through the services listener.
     */
    fun renameService(serviceId: String, newName: String) {
        scope.launch {
            try {
                firestore.collection("services")
                    .document(serviceId)
                    .update("name", newName)
                    .await()
                Log.d("TransitRepository", "Service $serviceId renamed to: $newName")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error renaming service $serviceId: ${e.message}", e)
            }
        }
    }

    /**
     * The local row is removed only after the remote delete succeeds. If Firestore rejects the
     * delete, the cached service stays.
     */
    fun deleteService(serviceId: String) {
        scope.launch {
            try {
                firestore.collection("services")
                    .document(serviceId)
                    .delete()
                    .await()
                statusReportDao.deleteService(serviceId)
                Log.d("TransitRepository", "Service $serviceId deleted from Firestore and local cache.")
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error deleting service $serviceId: ${e.message}", e)
            }
        }
    }

    /**
     * Like addPromotion, this delegates to a runner on the IO scope and returns immediately.
     */
    fun addStatusReport(report: StatusReport) {
        scope.launch {
            TransitRepositoryAddStatusReport(report, this@TransitRepository).run()
        }
    }

    // --- Remote Listeners (Keep local cache in sync) ---

    private fun listenToRemoteServices() {
        // The listener covers the whole collection with no filter. It stays attached for the life
        // of the Firestore instance, because the registration is not kept.
        firestore.collection("services")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    // On a listener error the snapshot is ignored, and Firestore stops delivering
                    // further events for this listener.
                    Log.w("TransitRepository", "Listen to services failed.", e)
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    // An empty snapshot from the server seeds the defaults instead of syncing, so
                    // local rows are not changed by it. The seeded writes trigger a new, non-empty
                    // snapshot. An empty one from the local cache (a first start offline) says
                    // nothing of the server's documents, so it seeds nothing.
                    if (snapshot.isEmpty && !snapshot.metadata.isFromCache) {
                        Log.d("TransitRepository", "Firestore services collection is empty. Seeding defaults...")
                        seedDefaultFirestoreServices()
                    } else {
                        scope.launch { TransitRepositoryListenToRemoteServices(snapshot, this@TransitRepository).run() }
                    }
                }
            }
    }

    /**
     * Only the 200 newest reports by timestamp are watched, so older reports never reach the cache
     * through this listener.
     */
    private fun listenToRemoteStatusReports() {
        firestore.collection("status_reports")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(200)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w("TransitRepository", "Listen to status reports failed.", e)
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    // Each snapshot gets its own coroutine. With rapid updates, two launches can
                    // run concurrently against the DAO.
                    scope.launch { processRemoteStatusReports(snapshot, this@TransitRepository) }
                }
            }
    }

    /**
     * All promotions are watched, including expired ones. The init sweep removes those only once,
     * at construction.
     */
    private fun listenToRemotePromotions() {
        firestore.collection("promotions")
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.w("TransitRepository", "Listen to promotions failed.", e)
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    scope.launch { TransitRepositoryListenToRemotePromotions(snapshot, this@TransitRepository).run() }
                }
            }
    }

    /**
     * These three services are built with fixed ids and with timestamps taken at call time. They
     * go through addService, so they only reach the cache when the listener sees them. Because the
     * ids are fixed, reseeding overwrites rather than duplicates.
     */
    private fun seedDefaultFirestoreServices() {
        val defaults = listOf(
            Service("fort_kochi_VYPIN", "Fort Kochi - VYPIN RORO Ferry", "Ferry", "Fort Kochi RORO Terminal", "place_fort_kochi", 9.9680, 76.2410, "VYPIN RORO Terminal", "place_VYPIN", 9.9805, 76.2490, System.currentTimeMillis(), "system"),
            Service("VYPIN_bus_line", "VYPIN - Cherai Bus Route", "Bus", "VYPIN Bus Terminal", "place_VYPIN_bus", 9.9820, 76.2505, "Cherai Beach Terminal", "place_cherai", 10.1415, 76.1772, System.currentTimeMillis(), "system"),
            Service("kochi_metro_line_1", "Kochi Metro Line 1 (Aluva - Tripunithura)", "Metro", "Aluva Metro Station Terminal", "place_aluva_metro", 10.1090, 76.3500, "Tripunithura Terminal", "place_tripunithura", 9.9525, 76.3535, System.currentTimeMillis(), "system")
        )
        for (svc in defaults) {
            addService(svc)
        }
    }

    // --- Bug Reporting ---
    fun addBugReport(report: BugReport) {
        // The email is attempted only after the Firestore upload succeeds. An exception from the
        // email step lands in the same catch and is logged as an upload error.
        scope.launch {
            try {
                // 1. Upload to Cloud Firestore
                firestore.collection("bug_reports")
                    .document(report.id)
                    .set(report)
                    .await()
                Log.d("TransitRepository", "Bug report successfully uploaded to Firestore.")

                // 2. Send a Gmail alert for the report
                sendGmailAlert(report)
            } catch (e: Exception) {
                Log.e("TransitRepository", "Error uploading bug report: ${e.message}", e)
            }
        }
    }

    /**
     * The call is already on the IO scope when used from addBugReport. withContext keeps
     * sendBugReportEmail on the IO dispatcher for any other suspend caller.
     */
    private suspend fun sendGmailAlert(report: BugReport) {
        withContext(Dispatchers.IO) {
            sendBugReportEmail(report)
        }
    }
}
