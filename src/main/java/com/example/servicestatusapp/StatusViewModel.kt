/*
 * Holds the app's screen state for transit services, community status reports, favourites and
 * offers, turning the repository's Room flows into StateFlows that the UI collects. Services are
 * filtered by the simulated location and the search text. Each service's status is recomputed
 * through ConsensusEngine whenever services or reports change, and a notification is posted when a
 * favourited route's status changes. Reports must pass a sign-in check and a per-route cooldown,
 * while a separate geofence check tells the UI whether the user is near a terminal. Device or
 * simulated location also drives seeding: an area with no routes gets up to three local routes
 * built from OpenStreetMap stops or placeholders, and a favourite is pinned when none exist.
 */
package com.example.servicestatusapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Created with the Application, so it can reach the database, system services and
 * SharedPreferences without holding an Activity. Every coroutine it starts runs in viewModelScope
 * and ends with the ViewModel.
 */
class StatusViewModel(application: Application) : AndroidViewModel(application) {

    // Guards against overlapping OSM auto-seeding runs
    private var isOsmAutoSeedingRunning = false

    /**
     * The DAO is used both through the repository and directly here for TTL cleanup, the default
     * favourite check and the report cooldown lookup.
     */
    private val database = FerryDatabase.getDatabase(application)
    private val dao = database.statusReportDao()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * The repository pairs the local DAO with Firestore; every StateFlow below reads its local
     * Room flows.
     */
    private val repository = TransitRepository(dao, firestore)

    /**
     * WhileSubscribed(5000) keeps the Room query running for 5 s after the last collector leaves,
     * so a screen rotation does not restart it. With no collector, the last value is kept but no
     * longer updated. Before the first emission the value is the empty list.
     */
    val reports: StateFlow<List<StatusReport>> = repository.getLocalReports()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val services: StateFlow<List<Service>> = repository.getLocalServices()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Duplicate favourite ids collapse into one set entry; emptySet is the value until Room
     * answers.
     */
    val favorites: StateFlow<Set<String>> = repository.getLocalFavorites()
        .map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val promotions: StateFlow<List<Promotion>> = repository.getLocalPromotions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts Disabled, so filtering, promotions and geofence checks use no simulated point until
     * setActiveLocation is called.
     */
    private val _activeLocation = MutableStateFlow<ActiveLocation>(ActiveLocation.Disabled)
    val simulatedLocation: StateFlow<ActiveLocation> = _activeLocation.asStateFlow()

    // Public search query state
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    
    // Events / Snackbar notifications
    private val _snackbarMessage = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val snackbarMessage: SharedFlow<String> = _snackbarMessage.asSharedFlow()

    /** Emit a one-shot message to the UI Snackbar from any composable. */
    fun emitSnackbar(message: String) {
        // With replay 0, a message sent while nobody collects is lost, and tryEmit never suspends.
        // The one-slot buffer holds a message for a slow collector, and a further message sent
        // before that one is taken is dropped.
        _snackbarMessage.tryEmit(message)
    }

    /**
     * Recomputed whenever services, the simulated location or the query changes. Proximity
     * filtering runs first and text filtering second, so a query only searches routes already near
     * the active point.
     */
    val filteredServices: StateFlow<List<Service>> = combine(
        services,
        simulatedLocation,
        searchQuery
    ) { allServices, loc, query ->
        val locLat = loc.lat
        val locLng = loc.lng
        // Proximity filtering applies only when the location is active and both coordinates are
        // present. A Disabled location, or one missing either coordinate, keeps every service.
        val filteredByProximity = if (loc.isActive && locLat != null && locLng != null) {
            allServices.filter { service ->
                val distA = TransitUtils.haversineDistance(locLat, locLng, service.terminalALat, service.terminalALng)
                val distB = TransitUtils.haversineDistance(locLat, locLng, service.terminalBLat, service.terminalBLng)
                // A service stays when either terminal is within 15.0 of the point, in whatever
                // unit TransitUtils.haversineDistance returns; only one end has to be near.
                distA <= 15.0 || distB <= 15.0
            }
        } else {
            allServices
        }

        // A blank query, including one made only of spaces, skips text filtering. Otherwise the
        // match is a case-insensitive substring test on the name, type and both terminal names, so
        // "fer" matches the type "Ferry".
        if (query.isBlank()) {
            filteredByProximity
        } else {
            filteredByProximity.filter { service ->
                service.name.contains(query, ignoreCase = true) ||
                service.type.contains(query, ignoreCase = true) ||
                service.terminalAName.contains(query, ignoreCase = true) ||
                service.terminalBName.contains(query, ignoreCase = true)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Selected service for viewing details/submitting report
    val selectedService = MutableStateFlow<Service?>(null)

    // Computed consensus status for each service
    internal val _serviceStatuses = MutableStateFlow<Map<String, ServiceStatusConsensus>>(emptyMap())
    val serviceStatuses: StateFlow<Map<String, ServiceStatusConsensus>> = _serviceStatuses.asStateFlow()

    // AppConfig — starts with the defaults and is replaced by the remote config on startup.
    private var appConfig: AppConfig = AppConfig.DEFAULT

    // Rate-limit feedback: a human-readable info message when the user
    // tries to submit but the per-user cooldown has not yet expired.
    internal val _rateLimitMessage = MutableStateFlow<String?>(null)
    val rateLimitMessage: StateFlow<String?> = _rateLimitMessage.asStateFlow()

    // True once a report has been submitted; reset via clearReportSubmitted().
    private val _reportSubmitted = MutableStateFlow(false)
    val reportSubmitted: StateFlow<Boolean> = _reportSubmitted.asStateFlow()

    fun clearReportSubmitted() {
        _reportSubmitted.value = false
    }

    // Connectivity: true when the device has no active internet connection.
    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    // Maintenance message from AppConfig; empty when there is none.
    private val _maintenanceMessage = MutableStateFlow<String>("")
    val maintenanceMessage: StateFlow<String> = _maintenanceMessage.asStateFlow()

    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Writes _isOffline straight from the connectivity callbacks, which MutableStateFlow allows
     * from any thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Networks with internet that are up now; losing one leaves the app online while another
        // one (say mobile data after Wi-Fi drops) is still there.
        private val availableNetworks = mutableSetOf<Network>()

        // Any newly available internet network marks the app online at once, whatever was lost
        // before.
        override fun onAvailable(network: Network) {
            availableNetworks += network
            _isOffline.value = false
            Log.d("StatusViewModel", "Network available — online.")
        }
        override fun onLost(network: Network) {
            availableNetworks -= network
            // Example: with Wi-Fi and mobile data both up, losing Wi-Fi leaves mobile data in the
            // set, so isOffline stays false. Only losing the last network sets it to true.
            _isOffline.value = availableNetworks.isEmpty()
            Log.d("StatusViewModel", "Network lost — offline.")
        }
        override fun onUnavailable() {
            // Marks the app offline without changing the set of known networks.
            _isOffline.value = true
            Log.d("StatusViewModel", "Network unavailable — offline.")
        }
    }

    // Location + Service permission tracking
    private val _isWithinGeofence = MutableStateFlow<Boolean?>(null)
    val isWithinGeofence: StateFlow<Boolean?> = _isWithinGeofence.asStateFlow()

    // Location check feedback error message (e.g. out of range)
    private val _locationErrorMessage = MutableStateFlow<String?>(null)
    val locationErrorMessage: StateFlow<String?> = _locationErrorMessage.asStateFlow()

    // ── DEVICE LOCATION ───────────────────────────────────────────
    private val _deviceLocation = MutableStateFlow<android.location.Location?>(null)
    val deviceLocation: StateFlow<android.location.Location?> = _deviceLocation.asStateFlow()

    // ── OPENSTREETMAP (OSM) GLOBAL SEARCH ──────────────────────────────────────────────────
    private val _osmSearchResults = MutableStateFlow<List<Triple<String, Double, Double>>>(emptyList())
    val osmSearchResults: StateFlow<List<Triple<String, Double, Double>>> = _osmSearchResults.asStateFlow()

    private val _isOsmSearching = MutableStateFlow(false)
    val isOsmSearching: StateFlow<Boolean> = _isOsmSearching.asStateFlow()

    // The running stop search; a newer search cancels it.
    private var osmSearchJob: Job? = null

    /**
     * Offers that have not expired and lie within their radius of the active location, else the
     * built-in fallback (see ActivePromotions.kt).
     */
    val activePromotions: StateFlow<List<Promotion>> = combine(
        promotions,
        simulatedLocation
    ) { allPromotions, location ->
        activePromotions(allPromotions, location)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Stays false until Room has delivered its first services and promotions. The seeding paths
     * wait on it with first { it } so that they never judge an area from an empty, not-yet-loaded
     * list.
     */
    private val _isDatabaseLoaded = MutableStateFlow(false)
    val isDatabaseLoaded: StateFlow<Boolean> = _isDatabaseLoaded.asStateFlow()

    /**
     * Registers the connectivity callback, then starts four coroutines in viewModelScope: the
     * config load, first-load housekeeping, location-driven seeding and consensus recomputation.
     * They run concurrently, and only the TTL cleanup waits for the config.
     */
    init {
        // Register a NetworkCallback filtered to NET_CAPABILITY_INTERNET.
        // onLost of the last network/onUnavailable → isOffline = true
        // onAvailable          → isOffline = false
        // The callback is unregistered in onCleared().
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkCallback
        )
        // Seed initial state synchronously
        val activeNet = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNet)
        // A missing active network, or one without the internet capability, starts the app
        // offline; the callbacks keep the value current from then on.
        _isOffline.value = caps == null ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        // Load remote AppConfig asynchronously.
        val appConfigLoad = viewModelScope.launch {
            // Until this returns, appConfig holds AppConfig.DEFAULT, so consensus, cooldown and
            // geofence checks made in the meantime use the default values.
            appConfig = repository.fetchAppConfig()
            _maintenanceMessage.value = appConfig.maintenanceMessage
            Log.d("StatusViewModel", "AppConfig loaded from Firestore: $appConfig")
        }

        // After the first Room emissions: one-shot cleanup of auto-seeded Firestore services,
        // local report TTL enforcement and the default favourite.
        viewModelScope.launch {
            // The Room queries are awaited, not the stateIn flows, whose empty initial value
            // first() would return at once. isDatabaseLoaded marks that Room has delivered rows.
            repository.getLocalServices().first() // Wait for the first service query
            repository.getLocalPromotions().first() // Wait for the first promotions query
            // Set only after both queries have emitted once, so every waiter on isDatabaseLoaded
            // reads Room after it has answered.
            _isDatabaseLoaded.value = true

            val prefs = application.getSharedPreferences("commuter_hub_prefs", Context.MODE_PRIVATE)
            // The flag is written only after the cleanup call returns, so if that call throws, the
            // flag stays unset.
            val isCleanupDone = prefs.getBoolean("cleanup_done_v154", false)
            if (!isCleanupDone) {
                repository.cleanupAutoSeededFirestoreServices()
                prefs.edit().putBoolean("cleanup_done_v154", true).apply()
                Log.d("StatusViewModel", "One-shot cleanup: auto-seeded Firestore services removed for v1.5.4.")
            }

            // Room TTL enforcement: delete local reports older than reportTtlDays.
            appConfigLoad.join()
            // Waiting on appConfigLoad here means the cutoff uses the remote TTL whenever the
            // fetch has finished, rather than the default.
            val ttlMs = System.currentTimeMillis() - (appConfig.reportTtlDays.toLong() * 24 * 60 * 60 * 1000)
            // The cutoff is an epoch-ms timestamp. With reportTtlDays = 7 it is now minus
            // 604,800,000 ms. toLong() comes before the multiplication because 30 days in Int math
            // (2,592,000,000) would overflow Int.MAX_VALUE. The AppConfig fetch launched above has
            // returned by now, so a remote report_ttl_days applies.
            val ttlDeleted = dao.deleteReportsOlderThan(ttlMs)
            if (ttlDeleted > 0) {
                Log.d("StatusViewModel", "Room TTL cleanup: deleted $ttlDeleted reports older than ${appConfig.reportTtlDays} days.")
            }
            // Default Seeding: Set 'Fort Kochi - Vypin RORO Ferry' as default favorite, once per
            // install, so a user who unpins it does not get it back on the next start.
            val isFavFortKochi = dao.isFavorite("fort_kochi_VYPIN")
            // Seeds only when the route is not already a favourite and the once-per-install flag
            // is unset. Before pinning, the lowercase form of the id is removed from favourites,
            // so only the mixed-case id ends up pinned. toggleFavorite then adds the route, which
            // relies on the isFavorite result just read.
            if (!isFavFortKochi && !prefs.getBoolean("default_favorite_seeded", false)) {
                dao.deleteFavorite("fort_kochi_vypin")
                toggleFavorite("fort_kochi_VYPIN")
                Log.d("FerryLocation", "Default Seeding: Pinned 'Fort Kochi - Vypin RORO Ferry' as the universal default favourite.")
            }
            // The flag is written whether or not seeding happened, so a user who already had the
            // route pinned never gets it re-pinned after unpinning it.
            prefs.edit().putBoolean("default_favorite_seeded", true).apply()
        }

        // Once the database is loaded, check for nearby services whenever the effective
        // location (simulated if active, otherwise the device location) changes.
        viewModelScope.launch {
            // Suspends until the database flag is true, so nearby services are never counted
            // against a Room that has not answered yet.
            _isDatabaseLoaded.first { it }
            combine(
                deviceLocation,
                simulatedLocation
            ) { dLoc, sLoc ->
                val simLat = sLoc.lat
                val simLng = sLoc.lng
                // The simulated point wins whenever it is active with both coordinates. Otherwise
                // the device fix is used, and the target is null when neither exists.
                if (sLoc.isActive && simLat != null && simLng != null) {
                    simLat to simLng
                } else {
                    dLoc?.let { it.latitude to it.longitude }
                }
            }.collect { target ->
                if (target != null) {
                    // Called on every change of the chosen point; a call made while a run is in
                    // progress returns early inside checkAndTriggerOsmAutoSeeding.
                    checkAndTriggerOsmAutoSeeding(target.first, target.second)
                }
            }
        }

        // Recompute the consensus for every service whenever services or reports change,
        // and notify about status changes on favourited routes.
        viewModelScope.launch {
            // Null until the first emission, so the first computed map never posts notifications;
            // only changes after startup do.
            var previousStatuses: Map<String, ServiceStatusConsensus>? = null
            // The service list travels with the map so that the loop below walks services in list
            // order. Every service gets an entry, even one with no reports.
            combine(services, reports) { serviceList, reportList ->
                serviceList to serviceList.associate { service ->
                    service.id to calculateConsensusForService(service.id, reportList)
                }
            }.collect { (serviceList, newStatuses) ->
                _serviceStatuses.value = newStatuses
                val oldStatuses = previousStatuses
                if (oldStatuses != null) {
                    val favIds = favorites.value
                    for (service in serviceList) {
                        if (!favIds.contains(service.id)) continue
                        // A service missing from either map, such as one added since the last
                        // emission, is skipped rather than notified.
                        val oldStatus = oldStatuses[service.id]?.status ?: continue
                        val newStatus = newStatuses[service.id]?.status ?: continue
                        // Example: a favourite that moves from NORMAL to another status after a
                        // new report gets one notification. An unchanged status, or a route that
                        // is not a favourite, gets none.
                        if (oldStatus != newStatus) {
                            sendLocalStatusNotification(service, oldStatus, newStatus)
                        }
                    }
                }
                // Stored after the comparison, so each emission is compared only with the one just
                // before it.
                previousStatuses = newStatuses
            }
        }
    }

    internal fun calculateConsensusForService(serviceId: String, allReports: List<StatusReport>): ServiceStatusConsensus {
        // The window is read from appConfig on every call, so consensus computed before the remote
        // config arrives uses the default window.
        return ConsensusEngine.calculateConsensus(serviceId, allReports, appConfig.consensusWindowMs)
    }

    /** Submits a status report for the selected service.
     *
     * The reporter is the signed-in Firebase Auth user; without one, nothing is submitted.
     * A per-user, per-service cooldown (AppConfig.reportCooldownMs) is enforced via
     * [StatusReportDao.getLastReportTimestamp].
     */
    fun submitReport(status: FerryStatus, comment: String?) {
        // The selection is captured before launching, so changing the selection afterwards does
        // not redirect this report.
        val currentService = selectedService.value ?: return

        viewModelScope.launch {
            val authUid = FirebaseAuth.getInstance().currentUser?.uid
            if (authUid == null) {
                Log.w("StatusViewModel", "submitReport: No authenticated UID available. Report not submitted.")
                return@launch
            }

            // The cooldown is scoped to (serviceId, reporterId): a report on one route
            // does not block this user from reporting on another.
            val now = System.currentTimeMillis()
            // A user with no earlier report on this route gets 0L, so the elapsed time equals the
            // current epoch time and clears any cooldown.
            val lastReportTime = dao.getLastReportTimestamp(currentService.id, authUid) ?: 0L
            val cooldownMs = appConfig.reportCooldownMs
            val timeSinceLastReport = now - lastReportTime

            if (timeSinceLastReport < cooldownMs) {
                // The whole minutes left are rounded down and then 1 is added. Example: with a
                // 600,000 ms cooldown and the last report 150,000 ms ago, 450,000 / 60,000 = 7,
                // which is shown as 8 minutes.
                val remainingMinutes = ((cooldownMs - timeSinceLastReport) / 60_000).toInt() + 1
                val rateLimitMsg = "You can submit another report for this route in $remainingMinutes minute(s). Thank you for contributing!"
                _rateLimitMessage.value = rateLimitMsg
                // The message is cleared 5 s later in its own coroutine, so the submit coroutine
                // returns at once.
                viewModelScope.launch {
                    delay(5_000L)
                    _rateLimitMessage.value = null
                }
                Log.w(
                    "StatusViewModel",
                    "submitReport: Rate limited for service ${currentService.id}. Try again in $remainingMinutes min."
                )
                return@launch
            }

            // Blank comments are stored as null.
            val newReport = StatusReport(
                id = UUID.randomUUID().toString(),
                serviceId = currentService.id,
                status = status,
                comment = comment?.trim()?.takeIf { it.isNotEmpty() },
                timestamp = now,
                reporterId = authUid
            )
            // After storing the report, the UI is told through both the snackbar and
            // reportSubmitted. reportSubmitted stays true until clearReportSubmitted resets it.
            repository.addStatusReport(newReport)
            _snackbarMessage.tryEmit("✓ Report submitted! Thank you for contributing.")
            _reportSubmitted.value = true
        }
    }

    /**
     * Runs in viewModelScope, so callers return before the change is stored. The seeding paths
     * call it without waiting for the write to finish.
     */
    fun toggleFavorite(serviceId: String) {
        viewModelScope.launch {
            repository.toggleFavorite(serviceId)
        }
    }

    /** Sync all pinned favorites to Firebase Cloud Messaging topics. */
    fun syncFcmSubscriptions() {
        viewModelScope.launch {
            repository.syncFcmSubscriptions()
        }
    }

    /** Sync search query */
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /** Toggle simulated active location state */
    fun setActiveLocation(loc: ActiveLocation) {
        _activeLocation.value = loc
        // A geofence result belongs to the location that produced it, so any location change puts
        // it back in the unchecked state.
        _isWithinGeofence.value = null // Reset on location change
    }

    fun addPromotion(promotion: Promotion) {
        repository.addPromotion(promotion)
    }

    /** Add custom mock ferry/metro/bus just for submitting reports */
    fun addMockService(
        name: String,
        type: String,
        termAName: String,
        termALat: Double,
        termALng: Double,
        termBName: String,
        termBLat: Double,
        termBLng: Double
    ) {
        // Each call makes a new service with random ids for the service and for both place ids, so
        // two calls with the same names give two separate services. The creator falls back to
        // "anonymous_user" when nobody is signed in.
        val newService = Service(
            id = UUID.randomUUID().toString(),
            name = name,
            type = type,
            terminalAName = termAName,
            terminalAPlaceId = "place_id_${UUID.randomUUID()}",
            terminalALat = termALat,
            terminalALng = termALng,
            terminalBName = termBName,
            terminalBPlaceId = "place_id_${UUID.randomUUID()}",
            terminalBLat = termBLat,
            terminalBLng = termBLng,
            createdTimestamp = System.currentTimeMillis(),
            creatorId = FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous_user"
        )
        // Goes through addService, unlike auto-seeded routes, which use addServiceLocalOnly.
        repository.addService(newService)
    }

    /** Rename a custom service. */
    fun renameService(serviceId: String, newName: String) {
        // Runs on Dispatchers.IO and returns at once; the caller gets no result and no error.
        viewModelScope.launch(Dispatchers.IO) {
            repository.renameService(serviceId, newName)
        }
    }

    /** Deletes a custom service. */
    fun deleteService(serviceId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteService(serviceId)
        }
    }

    /** SIMULATOR: Inserts a report with a random status for a random service. */
    fun simulateAlert() {
        viewModelScope.launch {
            // Uses the StateFlow's current value; with an empty list the simulation does nothing.
            val serviceList = services.value
            if (serviceList.isEmpty()) return@launch

            val randomService = serviceList.random(Random)
            // A service with no computed consensus counts as NORMAL, so its simulated status is
            // never NORMAL.
            val currentConsensus = _serviceStatuses.value[randomService.id]?.status ?: FerryStatus.NORMAL

            // Random status, other than the current consensus status
            val newStatus = FerryStatus.values().filter { it != currentConsensus }.random(Random)

            // The fixed reporterId keeps simulated reports apart from real users' ids. The report
            // then flows through consensus like any other, so a favourited route can also get a
            // system notification.
            val simReport = StatusReport(
                id = UUID.randomUUID().toString(),
                serviceId = randomService.id,
                status = newStatus,
                comment = "Simulated status shift report.",
                timestamp = System.currentTimeMillis(),
                reporterId = "system_alert"
            )
            repository.addStatusReport(simReport)

            // Show in-app Snackbar
            if (favorites.value.contains(randomService.id)) {
                _snackbarMessage.tryEmit("🔔 ALERT: Pinned Route '${randomService.name}' status shifted to ${newStatus.displayName}!")
            } else {
                _snackbarMessage.tryEmit("Simulation: '${randomService.name}' shifted to ${newStatus.displayName} (not favorited).")
            }
        }
    }

    /** Resets geofence verification status before opening the report list. */
    fun resetGeofenceCheck() {
        _isWithinGeofence.value = null
        _locationErrorMessage.value = null
    }

    /** Checks GPS proximity of current location to selected service's terminals (<= appConfig.geofenceRadiusM). */
    fun checkLocationAndVerifyGeofence(context: Context) {
        // Without a selected service nothing happens and isWithinGeofence keeps its value. The
        // result has three states: null while unchecked or loading, true inside the radius, and
        // false for any failure or for being too far away.
        val service = selectedService.value ?: return
        _locationErrorMessage.value = null

        // 1. Check Simulated Map Location
        val simLoc = _activeLocation.value
        // An active simulated location is always used instead of GPS, even when location
        // permissions are granted.
        if (simLoc.isActive) {
            val lat = simLoc.lat
            val lng = simLoc.lng
            if (lat != null && lng != null) {
                val resultA = FloatArray(1)
                // distanceBetween writes the distance in meters into the array's first slot;
                // geofenceRadiusM is compared against it in meters.
                android.location.Location.distanceBetween(lat, lng, service.terminalALat, service.terminalALng, resultA)
                val distA = resultA[0]

                val resultB = FloatArray(1)
                android.location.Location.distanceBetween(lat, lng, service.terminalBLat, service.terminalBLng, resultB)
                val distB = resultB[0]

                // Either terminal is enough. Example: with a 200 m radius, terminal A 350 m away
                // and terminal B 120 m away, the result is true.
                val isMatch = distA <= appConfig.geofenceRadiusM || distB <= appConfig.geofenceRadiusM
                _isWithinGeofence.value = isMatch
                if (!isMatch) {
                    _locationErrorMessage.value = "You must be within ${appConfig.geofenceRadiusM.toInt()} meters of either ${service.terminalAName} or ${service.terminalBName} to submit a status report."
                }
                Log.d("FerryLocationSim", "Active location verified: verified=${_isWithinGeofence.value}")
                return
            } else {
                // An active simulated location with a missing coordinate fails the check rather
                // than falling back to GPS.
                _isWithinGeofence.value = false
                _locationErrorMessage.value = "Selected location coordinates invalid."
                return
            }
        }

        // 2. Fallback to Device GPS location
        val fineGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarseGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // Either fine or coarse permission is enough to go on. With neither, the check fails
        // without requesting permission.
        if (!fineGranted && !coarseGranted) {
            _isWithinGeofence.value = false
            _locationErrorMessage.value = "Location permissions are required to verify proximity."
            return
        }

        val fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
        try {
            // Null tells the UI the check is in progress; one of the listeners below replaces it.
            _isWithinGeofence.value = null // set to loading/null
            val priority = com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
            // The listeners run later, after this method has returned. The catch below covers only
            // a SecurityException thrown while the request is made.
            fusedLocationClient.getCurrentLocation(priority, null)
                .addOnSuccessListener { deviceLoc ->
                    if (deviceLoc != null) {
                        // Releases at SDK 31 and above expose isMock; older ones use the
                        // deprecated isFromMockProvider.
                        val isMocked = if (android.os.Build.VERSION.SDK_INT >= 31) {
                            deviceLoc.isMock
                        } else {
                            @Suppress("DEPRECATION")
                            deviceLoc.isFromMockProvider
                        }

                        // A mock fix fails the check before any distance is measured.
                        if (isMocked) {
                            _isWithinGeofence.value = false
                            _locationErrorMessage.value = "GPS Spoofing detected! Mock locations are not allowed for reporting."
                            Log.w("FerryLocation", "Mock location check failed: location is spoofed.")
                            return@addOnSuccessListener
                        }

                        val distA = FloatArray(1).apply {
                            android.location.Location.distanceBetween(deviceLoc.latitude, deviceLoc.longitude, service.terminalALat, service.terminalALng, this)
                        }[0]

                        val distB = FloatArray(1).apply {
                            android.location.Location.distanceBetween(deviceLoc.latitude, deviceLoc.longitude, service.terminalBLat, service.terminalBLng, this)
                        }[0]

                        // The same test as the simulated branch, using the appConfig in effect
                        // when the fix arrives.
                        val isNear = distA <= appConfig.geofenceRadiusM || distB <= appConfig.geofenceRadiusM
                        _isWithinGeofence.value = isNear
                        if (!isNear) {
                            _locationErrorMessage.value = "You must be within ${appConfig.geofenceRadiusM.toInt()} meters of either ${service.terminalAName} or ${service.terminalBName} to submit a status report."
                        }
                    } else {
                        // A null fix fails the check with its own message, not the out-of-range
                        // one.
                        _isWithinGeofence.value = false
                        _locationErrorMessage.value = "Unable to retrieve GPS coordinates. Please ensure location services are enabled."
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("FerryLocation", "getCurrentLocation failed", e)
                    _isWithinGeofence.value = false
                    _locationErrorMessage.value = "Failed to retrieve location: ${e.message}"
                }
        } catch (e: SecurityException) {
            Log.e("FerryLocation", "SecurityException during location check", e)
            _isWithinGeofence.value = false
            _locationErrorMessage.value = "Location security check failed: ${e.message}"
        }
    }

    /** Fetches the current device location on app load. */
    fun fetchDeviceLocation(context: Context) {
        // Uses the same permission gate as the geofence check, but a missing permission only logs
        // and leaves deviceLocation null.
        val fineGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarseGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (!fineGranted && !coarseGranted) {
            Log.d("FerryLocation", "fetchDeviceLocation: Location permissions not granted.")
            return
        }

        val fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
        try {
            fusedLocationClient.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { loc: android.location.Location? ->
                    if (loc != null) {
                        // Setting deviceLocation also feeds the location combine in init, so a new
                        // fix can start OSM auto-seeding as well as the smart seeding below.
                        _deviceLocation.value = loc
                        Log.d("FerryLocation", "Fetched device coordinates: ${loc.latitude}, ${loc.longitude}")
                        triggerSmartSeeding(loc)
                    } else {
                        Log.d("FerryLocation", "fetchDeviceLocation: Location returned null.")
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("FerryLocation", "fetchDeviceLocation failed", e)
                }
        } catch (e: SecurityException) {
            Log.e("FerryLocation", "SecurityException during fetchDeviceLocation", e)
        }
    }

    /** Smart-seeds the closest available route (within 5 km) as a default favourite
     *  when no favourites exist yet. Does not emit a snackbar.
     */
    private fun triggerSmartSeeding(loc: android.location.Location) {
        viewModelScope.launch {
            // Reads the favourites once; any existing favourite ends the run before services are
            // loaded.
            val dbFavs = repository.getLocalFavorites().first()
            // Favourites are read from Room as they stand at this moment: the favorites StateFlow
            // stays empty until the dashboard collects it.
            if (dbFavs.isNotEmpty()) {
                // Already has favorites — skip silently.
                return@launch
            }

            // Waits only after the favourites check, so a user with favourites returns without
            // waiting for Room's services.
            _isDatabaseLoaded.first { it }

            // Read from Room: the services StateFlow may not hold Room's rows yet.
            val currentServices = repository.getLocalServices().first()
            // With no services in Room there is nothing to measure, and no favourite is seeded.
            if (currentServices.isEmpty()) return@launch

            var closestService: Service? = null
            // Starts at Float.MAX_VALUE so that the first service always becomes the closest; the
            // strict < keeps the earlier service on a tie.
            var minDistMeters = Float.MAX_VALUE

            for (s in currentServices) {
                val resultA = FloatArray(1)
                android.location.Location.distanceBetween(
                    loc.latitude, loc.longitude,
                    s.terminalALat, s.terminalALng, resultA
                )
                val distA = resultA[0]

                val resultB = FloatArray(1)
                android.location.Location.distanceBetween(
                    loc.latitude, loc.longitude,
                    s.terminalBLat, s.terminalBLng, resultB
                )
                val distB = resultB[0]

                // A route's distance is the distance to its nearer terminal. Example: terminals
                // 3,200 m and 7,000 m away give 3,200 m, which is within the 5,000 m limit, so the
                // route is seeded unless another one is closer.
                val minDist = minOf(distA, distB)
                if (minDist < minDistMeters) {
                    minDistMeters = minDist
                    closestService = s
                }
            }

            // Seed silently if within 5 km of the closest route; otherwise skip.
            if (closestService != null && minDistMeters <= 5000f) {
                // This adds the route only because favourites were empty when checked; they are
                // not checked again before toggling.
                toggleFavorite(closestService.id) // Add to favorites
                // The selected service is left untouched; it is reserved for user-initiated taps.
                Log.d("FerryLocation", "Smart Seeded closest route as default favorite: ${closestService.name} (distance: ${minDistMeters}m)")
            } else if (closestService != null) {
                // Logs only when services exist but the nearest is beyond 5,000 m; nothing is
                // pinned.
                Log.d("FerryLocation", "Smart Seeding skipped: closest service '${closestService.name}' is ${minDistMeters.toInt()}m away (> 5km threshold)")
            }
        }
    }

    /** Submit a bug report; the reporter UID is taken from FirebaseAuth. */
    fun submitBugReport(category: String, description: String) {
        // Reject unauthenticated bug reports.
        val authUid = FirebaseAuth.getInstance().currentUser?.uid
        // Checked before the report is built, so nothing is created for a signed-out user.
        if (authUid == null) {
            Log.w("StatusViewModel", "submitBugReport: No authenticated UID. Bug report not submitted.")
            return
        }
        // Device and OS version metadata.
        val deviceInfo = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}"
        // Each bug report gets a new random id; category and description are passed through
        // unchanged.
        val report = BugReport(
            id = UUID.randomUUID().toString(),
            category = category,
            description = description,
            timestamp = System.currentTimeMillis(),
            reporterId = authUid,
            deviceInfo = deviceInfo
        )
        // Called directly, without launching a coroutine here.
        repository.addBugReport(report)
    }

    fun searchStopsOnOsm(query: String, lat: Double? = null, lon: Double? = null) {
        // A blank query clears the list at once without sending any network request.
        if (query.isBlank()) {
            _osmSearchResults.value = emptyList()
            return
        }

        // Query a 15 km radius around the given point (or Kochi) on several Overpass
        // mirrors in turn, then fall back to Nominatim.
        osmSearchJob?.cancel()
        // Cancelling the previous job first means only the newest search publishes its results
        // through the main-thread write at the end.
        osmSearchJob = viewModelScope.launch(Dispatchers.IO) {
            // Written from the IO thread; the final main-thread block sets it back to false.
            _isOsmSearching.value = true
            val results = mutableListOf<Triple<String, Double, Double>>()
            // The setting commuterhub.overpass.urls (comma-separated) replaces the mirrors below.
            val endpoints = System.getProperty("commuterhub.overpass.urls")?.split(",") ?: listOf(
                "https://overpass-api.de/api/interpreter",
                "https://lz4.overpass-api.de/api/interpreter",
                "https://z.overpass-api.de/api/interpreter",
                "https://overpass.kumi.systems/api/interpreter"
            )
            var success = false

            // Either use the provided coordinates or fall back to the default center (Kochi).
            val around = if (lat != null && lon != null) {
                "(around:15000, $lat, $lon)"
            } else {
                "(around:15000, 9.9790, 76.2750)"
            }
            // Escape the query for use inside an Overpass QL string literal
            val safeQuery = query.replace("\\", "\\\\").replace("\"", "\\\"")
            // The union asks for named platforms, bus stops, stations, ferry terminals,
            // ferry-tagged nodes and dock nodes within 15,000 m, plus any named node that carries
            // one of the listed transport keys. Names are matched as a case-insensitive regex on
            // the escaped text. out center adds a centre point for ways.
            val queryStr = """
                [out:json][timeout:15];
                (
                  node$around["public_transport"="platform"]["name"~"$safeQuery",i];
                  way$around["public_transport"="platform"]["name"~"$safeQuery",i];
                  node$around["highway"="bus_stop"]["name"~"$safeQuery",i];
                  node$around["railway"="station"]["name"~"$safeQuery",i];
                  node$around["amenity"="ferry_terminal"]["name"~"$safeQuery",i];
                  node$around["ferry"="yes"]["name"~"$safeQuery",i];
                  node$around["waterway"="dock"]["name"~"$safeQuery",i];
                  node$around["name"~"$safeQuery",i][~"^(public_transport|railway|amenity|ferry|waterway|highway)$"~"."];
                );
                out center;
            """.trimIndent()

            // Mirrors are tried in order. The first HTTP 200 whose body parses ends the loop, even
            // if it yields no stops, while an error code or an exception moves on to the next
            // mirror.
            for (endpoint in endpoints) {
                try {
                    val url = java.net.URL(endpoint)
                    val connection = url.openConnection() as java.net.HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    // Each mirror gets 4 s to connect and 4 s per read, which bounds the time
                    // spent on a slow mirror before the next is tried.
                    connection.connectTimeout = 4000
                    connection.readTimeout = 4000
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.setRequestProperty("User-Agent", "CommuterHub/1.0")

                    // Overpass takes the query as the form field data, so everything after the
                    // prefix is URL-encoded.
                    val body = "data=" + java.net.URLEncoder.encode(queryStr, "UTF-8")
                    java.io.BufferedWriter(java.io.OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                        it.write(body)
                    }

                    val responseCode = connection.responseCode
                    if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                        val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                        val sb = java.lang.StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                        reader.close()

                        val jsonObj = org.json.JSONObject(sb.toString())
                        // A response without elements is treated as an empty list, which still
                        // ends the loop as a success.
                        val elements = jsonObj.optJSONArray("elements") ?: org.json.JSONArray()

                        for (i in 0 until elements.length()) {
                            val el = elements.getJSONObject(i)
                            // Coordinates come either directly or in a "center" object
                            val nLat = if (el.has("lat")) el.optDouble("lat") else el.optJSONObject("center")?.optDouble("lat") ?: Double.NaN
                            val nLon = if (el.has("lon")) el.optDouble("lon") else el.optJSONObject("center")?.optDouble("lon") ?: Double.NaN
                            val tags = el.optJSONObject("tags")
                            // An element without tags gives a null name and is skipped.
                            val nName = tags?.optString("name")
                            
                            if (nName != null && !nLat.isNaN() && !nLon.isNaN()) {
                                results.add(Triple(nName, nLat, nLon))
                            }
                        }
                        success = true
                        Log.d("StatusViewModel", "Successfully fetched stops from $endpoint")
                        // Stops at the first mirror that answered; later mirrors are never asked,
                        // even when this one found nothing.
                        break
                    } else {
                        Log.w("StatusViewModel", "Endpoint $endpoint failed with code $responseCode")
                    }
                } catch (e: Exception) {
                    Log.e("StatusViewModel", "Endpoint $endpoint failed with exception: ${e.message}")
                }
            }

            // Fall back to Nominatim geocoding if Overpass endpoints rejected/failed or returned zero results
            if (results.isEmpty()) {
                // Runs only when Overpass gave no results, whether every mirror failed or one
                // answered with an empty list.
                try {
                    // Without coordinates a city word is appended to the text. With coordinates
                    // the text is sent as typed, and the point itself is not sent.
                    val cityBias = if (lat != null && lon != null) "" else " Kochi"
                    val encodedQ = java.net.URLEncoder.encode("$query$cityBias", "UTF-8")
                    // format=json returns a JSON array, limit=8 caps the items and countrycodes
                    // restricts them to one country. The base URL can be replaced through the
                    // commuterhub.nominatim.url system property.
                    val nominatimUrl = java.net.URL(System.getProperty("commuterhub.nominatim.url", "https://nominatim.openstreetmap.org") + "/search?q=$encodedQ&format=json&limit=8&countrycodes=in")
                    val connection = nominatimUrl.openConnection() as java.net.HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.setRequestProperty("User-Agent", "CommuterHub/1.0")

                    if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                        val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                        val sb = java.lang.StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                        reader.close()

                        val resultsArray = org.json.JSONArray(sb.toString())
                        for (i in 0 until resultsArray.length()) {
                            val item = resultsArray.getJSONObject(i)
                            val displayName = item.optString("display_name")
                            // Nominatim names look like "Fort Kochi, Great Abraham Road, Kochi, ..."
                            // Pick the first comma-part as the clean short name
                            val shortName = displayName.split(",").firstOrNull()?.trim() ?: continue
                            // Nominatim sends lat and lon as strings; an item whose values do not
                            // parse is skipped.
                            val itemLat = item.optString("lat").toDoubleOrNull() ?: continue
                            val itemLon = item.optString("lon").toDoubleOrNull() ?: continue
                            results.add(Triple(shortName, itemLat, itemLon))
                        }
                        Log.d("StatusViewModel", "Nominatim fallback returned ${results.size} results for '$query'")
                    }
                } catch (e: Exception) {
                    Log.e("StatusViewModel", "Nominatim fallback failed: ${e.message}")
                }
            }

            // Only logs; an empty list is still published below.
            if (!success && results.isEmpty()) {
                Log.w("StatusViewModel", "All search sources failed or returned no results for '$query'.")
            }
            // The list is replaced, not appended to, so each search shows only its own results.
            // On the main thread, where a newer search cancels this one, a cancelled search
            // writes nothing.
            withContext(Dispatchers.Main) {
                // Written on the main thread. An empty list is published when every source failed,
                // just as when nothing matched.
                _osmSearchResults.value = results
                _isOsmSearching.value = false
            }
        }
    }

    /** Posts a local notification in the device notification tray when a pinned
     *  service shifts status. */
    internal fun sendLocalStatusNotification(
        service: Service,
        oldStatus: FerryStatus,
        newStatus: FerryStatus
    ) {
        // Uses the application context, so posting the notification does not depend on any
        // Activity.
        val context = getApplication<Application>().applicationContext
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Ensure the channel exists (idempotent; safe to call on every alert)
        val channel = NotificationChannel(
            "commuter_hub_alerts",
            "Commuter Hub Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Real-time alerts for status updates on favorited routes."
        }
        // Creating a channel with an id that already exists keeps the user's settings for it, so
        // this call can run on every alert.
        notificationManager.createNotificationChannel(channel)

        // Tapping the notification brings an existing MainActivity forward instead of stacking a
        // new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. The intent is shared
        // by every alert, so it is not one-shot.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val title = "Route Status Changed"
        val message = "Pinned Route '${service.name}' status shifted from ${oldStatus.displayName} to ${newStatus.displayName}!"

        // Posts on the channel id created above. PRIORITY_HIGH applies on releases without
        // channels, where the channel's importance is not used.
        val builder = NotificationCompat.Builder(context, "commuter_hub_alerts")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Use service.id.hashCode() as notification ID so the same service alert
        // updates in place rather than stacking duplicate notifications.
        notificationManager.notify(service.id.hashCode(), builder.build())
        Log.d("StatusViewModel", "Local status change notification sent for ${service.name}: $message")
    }

    // ── AUTO SEEDER ────────────────────────────────────────────────────────────────

    internal fun checkAndTriggerOsmAutoSeeding(lat: Double, lng: Double) {
        // The flag is set here, on the caller's thread, before the run starts, and it is cleared
        // in the finally block when that run ends. A call that arrives meanwhile returns here.
        if (isOsmAutoSeedingRunning) return
        isOsmAutoSeedingRunning = true
        // Runs on IO. Any exception from Room or the network is logged, and the flag is still
        // cleared in finally.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Waits for Room's first rows, so an area is never judged empty only because the
                // data has not loaded yet.
                _isDatabaseLoaded.first { it }
                // Read from Room: the services StateFlow may not hold Room's rows yet.
                val currentServices = repository.getLocalServices().first()
                var count = 0
                // One array is reused for both terminals of every service; each distance is read
                // before the next call overwrites it.
                val resultArray = FloatArray(1)
                for (s in currentServices) {
                    android.location.Location.distanceBetween(lat, lng, s.terminalALat, s.terminalALng, resultArray)
                    val distA = resultArray[0]
                    android.location.Location.distanceBetween(lat, lng, s.terminalBLat, s.terminalBLng, resultArray)
                    val distB = resultArray[0]
                    // A service counts when either terminal is within 15,000 m, and one such
                    // service is enough to skip seeding.
                    if (distA <= 15000f || distB <= 15000f) {
                        count++
                    }
                }

                // Seeding runs only for an area with no routes at all. Once seeded routes exist,
                // later location updates in the same area add nothing more.
                if (count == 0) {
                    Log.d("FerryLocation", "No transit services within 15km of ($lat, $lng). Triggering OSM auto-seeding...")
                    fetchAndSeedNearbyServicesFromOsm(lat, lng)
                }
            } catch (e: Exception) {
                Log.e("FerryLocation", "Error in checkAndTriggerOsmAutoSeeding", e)
            } finally {
                isOsmAutoSeedingRunning = false
            }
        }
    }

    /**
     * One stop taken from Overpass or a placeholder. Its type is the grouping key that decides
     * which stops are paired into a route.
     */
    private data class OsmStop(
        val name: String,
        val lat: Double,
        val lng: Double,
        val type: String // "Bus", "Metro", "Ferry"
    )

    /**
     * Builds at most three local routes from nearby OSM stops, or from placeholder stops around
     * the point when no mirror returns any. It then pins the first route when no favourites exist.
     * It is called only from checkAndTriggerOsmAutoSeeding, which runs it on IO.
     */
    private suspend fun fetchAndSeedNearbyServicesFromOsm(lat: Double, lng: Double) {
        // The setting commuterhub.overpass.urls (comma-separated) replaces the mirrors below.
        val endpoints = System.getProperty("commuterhub.overpass.urls")?.split(",") ?: listOf(
            "https://overpass-api.de/api/interpreter",
            "https://lz4.overpass-api.de/api/interpreter",
            "https://z.overpass-api.de/api/interpreter",
            "https://overpass.kumi.systems/api/interpreter"
        )
        /**
         * out body 6 returns at most six elements in total across the three stop kinds, together
         * with their tags.
         */
        val queryStr = """
            [out:json];
            (
              node(around:15000, $lat, $lng)["amenity"="ferry_terminal"];
              node(around:15000, $lat, $lng)["railway"="station"];
              node(around:15000, $lat, $lng)["highway"="bus_stop"];
            );
            out body 6;
        """.trimIndent()

        val stops = mutableListOf<OsmStop>()
        var fetched = false
        for (endpoint in endpoints) {
            try {
                val url = java.net.URL(endpoint)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("User-Agent", "CommuterHub/1.0")

                val body = "data=" + java.net.URLEncoder.encode(queryStr, "UTF-8")
                java.io.BufferedWriter(java.io.OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                    it.write(body)
                }

                // Unlike the search, a non-200 answer here is not logged; the loop simply moves
                // on.
                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                    val sb = java.lang.StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()

                    val jsonObj = org.json.JSONObject(sb.toString())
                    val elements = jsonObj.optJSONArray("elements") ?: org.json.JSONArray()
                    for (i in 0 until elements.length()) {
                        val el = elements.getJSONObject(i)
                        // Only nodes are requested, so lat and lon are read directly; optDouble
                        // gives NaN when a value is absent, and that element is dropped.
                        val nLat = el.optDouble("lat")
                        val nLon = el.optDouble("lon")
                        val tags = el.optJSONObject("tags") ?: org.json.JSONObject()
                        val nName = tags.optString("name") ?: ""
                        if (nName.isNotEmpty() && !nLat.isNaN() && !nLon.isNaN()) {
                            // Ferry terminals become Ferry, stations become Metro, and everything
                            // else, bus stops included, becomes Bus.
                            val sType = when {
                                tags.has("amenity") && tags.optString("amenity") == "ferry_terminal" -> "Ferry"
                                tags.has("railway") && tags.optString("railway") == "station" -> "Metro"
                                else -> "Bus"
                            }
                            stops.add(OsmStop(nName, nLat, nLon, sType))
                        }
                    }
                    // The first endpoint that answers decides; an empty answer uses the fallback below.
                    fetched = stops.isNotEmpty()
                    // The loop ends only on HTTP 200; a failed mirror falls through to the next
                    // one.
                    break
                }
            } catch (e: Exception) {
                Log.e("FerryLocation", "OSM auto-seeding endpoint $endpoint failed: ${e.message}")
            }
        }

        // Generic local fallback if OSM fails
        val finalStops = if (!fetched) {
            // Any stops parsed before an exception are kept ahead of the placeholders.
            Log.d("FerryLocation", "OSM endpoints failed or returned no results. Using generic local fallback.")
            // The placeholders sit 0.005° and 0.002° from the point and give two Metro and two
            // Ferry stops, which pair into one route of each type.
            stops + listOf(
                OsmStop("Local Terminal Station A", lat + 0.005, lng - 0.005, "Metro"),
                OsmStop("Local Terminal Station B", lat - 0.005, lng + 0.005, "Metro"),
                OsmStop("Local Ferry Dock A", lat + 0.002, lng + 0.002, "Ferry"),
                OsmStop("Local Ferry Dock B", lat - 0.002, lng - 0.002, "Ferry")
            )
        } else {
            stops
        }

        // Group into services
        val autoSeeded = mutableListOf<Service>()
        /**
         * groupBy keeps the order in which types first appear, and that order decides which routes
         * survive take(3).
         */
        val groupedByType = finalStops.groupBy { it.type }
        for ((type, groupStops) in groupedByType) {
            var i = 0
            // Consecutive stops of one type are paired into routes. Example: with three Bus stops,
            // stops 0 and 1 form one route and stop 2 gets a synthetic second terminal.
            while (i < groupStops.size) {
                if (i + 1 < groupStops.size) {
                    val stopA = groupStops[i]
                    val stopB = groupStops[i + 1]
                    autoSeeded.add(createAutoSeededService(stopA.name, stopA.lat, stopA.lng, stopB.name, stopB.lat, stopB.lng, type))
                    i += 2
                } else {
                    val stopA = groupStops[i]
                    val terminusName = when (type) {
                        "Ferry" -> "Ferry Pier B"
                        "Metro" -> "Metro Terminus B"
                        else -> "Bus Terminus B"
                    }
                    // The synthetic terminal sits 0.010° north and east of the stop and its name
                    // starts with the stop's name, so the route is named "<stop> Link".
                    autoSeeded.add(createAutoSeededService(stopA.name, stopA.lat, stopA.lng, "${stopA.name} $terminusName", stopA.lat + 0.010, stopA.lng + 0.010, type))
                    i += 1
                }
            }
        }

        // Limit to 3 auto-seeded routes total
        val seedSubset = autoSeeded.take(3)
        /**
         * Each route is stored only locally, through addServiceLocalOnly; nothing here writes to
         * Firestore.
         */
        for (s in seedSubset) {
            repository.addServiceLocalOnly(s)
            Log.d("FerryLocation", "Auto-seeded service (local only): ${s.name} (${s.type})")
        }

        // Smart favorite the first auto-seeded route
        val firstSeeded = seedSubset.firstOrNull()
        /**
         * Favourites are read from Room again, so a favourite pinned in the meantime, for example
         * by smart seeding, stops this pin.
         */
        if (firstSeeded != null && repository.getLocalFavorites().first().isEmpty()) {
            toggleFavorite(firstSeeded.id)
            Log.d("FerryLocation", "Smart-seeded closest auto-seeded route: ${firstSeeded.name}")
        }
    }

    /**
     * The id is built only from the two names, so the same pair of stops always gives the same id.
     */
    private fun createAutoSeededService(
        nameA: String, latA: Double, lngA: Double,
        nameB: String, latB: Double, lngB: Double,
        type: String
    ): Service {
        // When one name contains the other, only the first name is used. Example: "Jetty" with
        // "Jetty Ferry Pier B" gives "Jetty Link", while "Jetty" with "Market" gives "Jetty -
        // Market Link".
        val serviceName = if (nameA.contains(nameB, ignoreCase = true) || nameB.contains(nameA, ignoreCase = true)) {
            "$nameA Link"
        } else {
            "$nameA - $nameB Link"
        }
        // After lowercasing, every character outside a-z and 0-9 becomes an underscore. Example:
        // "Main St." and "Pier 5" give the id auto_seeded_main_st__pier_5.
        val safeA = nameA.lowercase().replace(Regex("[^a-z0-9]"), "_")
        val safeB = nameB.lowercase().replace(Regex("[^a-z0-9]"), "_")
        val generatedId = "auto_seeded_${safeA}_${safeB}"
        // Place ids only replace spaces, so punctuation stays. Example: "Main St." becomes
        // osm_main_st.
        val tAId = "osm_${nameA.lowercase().replace(" ", "_")}"
        val tBId = "osm_${nameB.lowercase().replace(" ", "_")}"
        return Service(
            id = generatedId,
            name = serviceName,
            type = type,
            terminalAName = nameA,
            terminalAPlaceId = tAId,
            terminalALat = latA,
            terminalALng = lngA,
            terminalBName = nameB,
            terminalBPlaceId = tBId,
            terminalBLat = latB,
            terminalBLng = lngB,
            createdTimestamp = System.currentTimeMillis(),
            creatorId = "auto_seeder"
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering a callback that is not registered throws IllegalArgumentException.
        try {
            // Stops connectivity callbacks once the ViewModel is cleared; the coroutines in
            // viewModelScope are cancelled along with it.
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Log.d("StatusViewModel", "NetworkCallback unregistered.")
        } catch (e: IllegalArgumentException) {
            Log.w("StatusViewModel", "NetworkCallback was not registered: ${e.message}")
        }
    }
}
