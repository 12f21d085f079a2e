package com.example.servicestatusapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Applied around every test in this class.
     */
    @get:Rule
    val fresh = FreshInstallRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These getters look the instance up again on each access rather than caching it in a field.
     */
    private val firestore get() = FirebaseFirestore.getInstance()
    private val dao get() = FerryDatabase.getDatabase(app).statusReportDao()

    private fun documents(collection: String) = firestore.collection(collection).get().result.documents

    /**
     * The seeded directory holds three routes, so a size of 3 means the initial load has finished.
     */
    private fun seededViewModel() = StatusViewModel(app).also { vm ->
        idleUntil { vm.services.value.size == 3 }
    }

    @Test
    fun submittedReportGoesThroughFirestoreToRoomAndConsensusThenCooldownApplies() {
        val vm = seededViewModel()
        vm.selectedService.value = vm.services.value.first { it.id == "fort_kochi_VYPIN" }

        // The padding around the comment is sent on purpose: the stored field is expected to be
        // trimmed.
        vm.submitReport(FerryStatus.REDUCED, "  Long queue at the jetty  ")
        idleUntil { vm.serviceStatuses.value["fort_kochi_VYPIN"]?.status == FerryStatus.REDUCED }
        val stored = documents("status_reports").single()
        assertEquals("REDUCED", stored.getString("status"))
        assertEquals("Long queue at the jetty", stored.getString("comment"))
        // The reporter is the user who is signed in anonymously, not a fixed id.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, stored.getString("reporterId"))
        // The report submitted to Firestore is mirrored into Room.
        assertEquals(1, runBlocking { dao.getAllReports() }.size)

        // A second report on the same route inside the cooldown is refused. Only the message is
        // set, and Firestore still holds a single report.
        vm.submitReport(FerryStatus.SUSPENDED, null)
        idleUntil { vm.rateLimitMessage.value != null }
        assertTrue(vm.rateLimitMessage.value!!.contains("in 15 minute(s)"))
        assertEquals(1, documents("status_reports").size)
    }

    @Test
    fun consensusTakesTheMajorityInsideTheWindowAndFallsBackWhenStale() {
        val now = System.currentTimeMillis()
        // Builds ids from status, age and service, so every report in a list gets a distinct id.
        fun report(status: FerryStatus, ageMs: Long, service: String = "s") = StatusReport("$status$ageMs$service", service, status, null, now - ageMs, "u")

        // The SUSPENDED report is 3 h old and falls outside the default window. Inside it, two
        // REDUCED reports and one NORMAL report give REDUCED, with the newest time now - 1000,
        // recent = true and 3 counted reports.
        val window = ConsensusEngine.calculateConsensus("s", listOf(report(FerryStatus.SUSPENDED, 3 * 3_600_000L), report(FerryStatus.REDUCED, 60_000), report(FerryStatus.REDUCED, 120_000), report(FerryStatus.NORMAL, 1_000)))
        assertEquals(ServiceStatusConsensus(FerryStatus.REDUCED, now - 1_000, true, 3), window)

        // For service "s" the vote is one SUSPENDED against one REDUCED, and the NORMAL report
        // belongs to "other" and is ignored. The 1–1 tie is expected to go to SUSPENDED with a
        // count of 2.
        val tie = ConsensusEngine.calculateConsensus("s", listOf(report(FerryStatus.SUSPENDED, 5_000), report(FerryStatus.REDUCED, 1_000), report(FerryStatus.NORMAL, 1_000, "other")))
        assertEquals(FerryStatus.SUSPENDED, tie.status)
        assertEquals(2, tie.reportCount)

        // The window is 30 min and both reports are 60 and 90 min old, so none count. The result
        // falls back to the newest report, SUSPENDED at now - 3,600,000, not recent, with 0
        // reports.
        val stale = ConsensusEngine.calculateConsensus("s", listOf(report(FerryStatus.SUSPENDED, 3_600_000), report(FerryStatus.REDUCED, 5_400_000)), consensusWindowMs = 1_800_000)
        assertEquals(ServiceStatusConsensus(FerryStatus.SUSPENDED, now - 3_600_000, false, 0), stale)

        // With no reports at all, the result is NORMAL with no timestamp.
        assertEquals(ServiceStatusConsensus(FerryStatus.NORMAL, null, false, 0), ConsensusEngine.calculateConsensus("s", emptyList()))
    }

    @Test
    fun remoteConfigSetsMaintenanceNoticeConsensusWindowAndReportLifetime() {
        // The remote config sets a 60 s consensus window and a 3-day report lifetime.
        firestore.collection("app_config").document("defaults").set(mapOf("maintenance_message" to "Ferries paused for dredging", "consensus_window_ms" to 60_000L, "report_ttl_days" to 3L))
        val day = 24 * 3_600_000L
        // Reports aged 1, 5 and 10 days. With a 3-day lifetime only d1 should survive, alongside
        // r1 mirrored from Firestore.
        runBlocking { dao.insertStatusReports(listOf(1, 5, 10).map { StatusReport("d$it", "fort_kochi_VYPIN", FerryStatus.NORMAL, null, System.currentTimeMillis() - it * day, "u") }) }
        // r1 is 300,000 ms (5 min) old, which is beyond the 60 s window. It is therefore expected
        // to set SUSPENDED only as a stale fallback, with isRecent false.
        firestore.collection("status_reports").document("r1").set(
            mapOf("id" to "r1", "serviceId" to "VYPIN_bus_line", "status" to "SUSPENDED", "timestamp" to System.currentTimeMillis() - 300_000, "reporterId" to "u")
        )
        val vm = seededViewModel()
        idleUntil { vm.maintenanceMessage.value == "Ferries paused for dredging" }
        idleUntil { vm.serviceStatuses.value["VYPIN_bus_line"]?.status == FerryStatus.SUSPENDED }
        assertFalse(vm.serviceStatuses.value["VYPIN_bus_line"]!!.isRecent)
        idleUntil { runBlocking { dao.getAllReports() }.map { it.id }.toSet() == setOf("d1", "r1") }
    }

    @Test
    fun listenersMirrorServicesAndPromotionsAfterAnonymousSignInDedupingByNameAndFollowingRemovals() {
        // A local route named "Harbour Link" that exists only in Room. It is expected to be
        // replaced by the remote route of the same name.
        runBlocking { dao.insertService(Service("local_copy", "Harbour Link", "Ferry", "A", "", 9.9, 76.2, "B", "", 9.91, 76.21, 1L, "system")) }
        // The two remote routes differ from each other only in letter case and mode. Both are
        // expected to stay, while the local copy is dropped.
        firestore.collection("services").document("harbour").set(Service("harbour", "harbour link", "Ferry", "A", "pa", 9.9, 76.2, "B", "pb", 9.91, 76.21, 2L, "u1"))
        firestore.collection("services").document("kept").set(Service("kept", "HARBOUR LINK", "Bus", "C", "", 9.9, 76.2, "D", "", 9.92, 76.22, 3L, "u1"))
        // The promotion is written through the repository and is then expected to reach Room
        // through the promotions listener.
        TransitRepositoryAddPromotion(Promotion("p1", "Chai Point", "Tea by the jetty", null, null, 9.96, 76.24, 300.0, Long.MAX_VALUE), TransitRepository(dao, firestore)).let { runBlocking { it.run() } }

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        idleUntil { runBlocking { dao.getAllServicesFlow().first() }.any { it.id == "harbour" } }
        idleUntil { runBlocking { dao.getAllServicesFlow().first() }.none { it.id == "local_copy" } }
        // The Room row must equal the Firestore document field for field, terminal place ids
        // included.
        assertEquals(Service("harbour", "harbour link", "Ferry", "A", "pa", 9.9, 76.2, "B", "pb", 9.91, 76.21, 2L, "u1"),
            runBlocking { dao.getAllServicesFlow().first() }.first { it.id == "harbour" })
        idleUntil { runBlocking { dao.getAllPromotionsFlow().first() }.any { it.id == "p1" && it.businessName == "Chai Point" } }

        // A change to one route leaves the unchanged one of the same name alone.
        firestore.collection("services").document("harbour").update("terminalAName", "Jetty A")
        idleUntil { runBlocking { dao.getAllServicesFlow().first() }.any { it.terminalAName == "Jetty A" } }
        assertTrue(runBlocking { dao.getAllServicesFlow().first() }.any { it.id == "kept" })
        // Deleting the remote document must remove its Room row too.
        firestore.collection("services").document("harbour").delete()
        idleUntil { runBlocking { dao.getAllServicesFlow().first() }.none { it.id == "harbour" } }
    }

    @Test
    fun aRestartKeepsAnUnpinnedDefaultRouteOffAndSeedsNoRoutesNearKnownOnes() {
        val vm = seededViewModel()
        idleUntil { runBlocking { dao.isFavorite("fort_kochi_VYPIN") } }
        // Unpins the default favourite, which the first start had pinned.
        vm.toggleFavorite("fort_kochi_VYPIN")
        idleUntil { !runBlocking { dao.isFavorite("fort_kochi_VYPIN") } }

        // The restarted app gets a location beside the seeded ferry before Room has answered.
        StatusViewModel(app).checkAndTriggerOsmAutoSeeding(9.9680, 76.2410)
        // There is no event to wait for, so the test gives background work 3 s of wall-clock time
        // before checking that nothing changed.
        val settled = System.currentTimeMillis() + 3_000
        idleUntil { System.currentTimeMillis() > settled }
        assertFalse(runBlocking { dao.isFavorite("fort_kochi_VYPIN") })
        // Still three routes: no OSM routes were seeded next to a known one.
        assertEquals(3, runBlocking { dao.getAllServicesFlow().first() }.size)
    }

    @Test
    fun activePromotionsDropExpiredAndFarOffersElseShowTheFallback() {
        val vm = seededViewModel()
        // Keeps a subscriber on activePromotions while its value is polled. It is cancelled in
        // finally so it does not outlive the test.
        val collector = CoroutineScope(Dispatchers.Main).launch { vm.activePromotions.collect {} }
        try {
            // This offer is near the default location but carries 1L in its last field, and it
            // must not be shown.
            runBlocking { dao.insertPromotions(listOf(Promotion("old", "Closed Cafe", "Gone", "OLD", null, 9.9697, 76.2443, 500.0, 1L))) }
            idleUntil { vm.activePromotions.value.map { it.id } == listOf("seaside_house_ad") }
            vm.setActiveLocation(ActiveLocation.DebugPreset(SimulatedLocation.OUT_OF_RANGE))
            // No nearby offer exists out of range, so the fallback offer with coupon HARBOR25 is
            // expected.
            idleUntil { vm.activePromotions.value.map { it.couponCode } == listOf("HARBOR25") }
            vm.setActiveLocation(ActiveLocation.DynamicTerminal("Fort Kochi RORO Terminal", 9.9680, 76.2410))
            idleUntil { vm.activePromotions.value.map { it.id } == listOf("seaside_house_ad") }
        } finally {
            collector.cancel()
        }
    }

    @Test
    fun simulatedAlertAlwaysReportsAStatusOtherThanTheCurrentOne() {
        val vm = seededViewModel()
        // Each round snapshots the consensus, triggers one alert and expects exactly one more
        // report.
        repeat(5) { round ->
            val before = vm.serviceStatuses.value
            vm.simulateAlert()
            idleUntil { documents("status_reports").size == round + 1 }
            val report = documents("status_reports").maxBy { it.getLong("timestamp")!! }
            val service = report.getString("serviceId")!!
            // The alerted status must differ from the service's current status, with NORMAL taken
            // when the service has no entry.
            assertNotEquals(before[service]?.status ?: FerryStatus.NORMAL, FerryStatus.valueOf(report.getString("status")!!))
            // Waits until the consensus count matches the reports for that service, so the next
            // round's snapshot is current.
            idleUntil { vm.reports.value.size == round + 1 && vm.serviceStatuses.value[service]?.reportCount == vm.reports.value.count { it.serviceId == service } }
        }
    }

    @Test
    fun geofenceCheckPassesNearATerminalAndFailsFarAwayOrWithoutLocation() {
        val vm = seededViewModel()
        val ferry = vm.services.value.first { it.id == "fort_kochi_VYPIN" }
        vm.selectedService.value = ferry

        // No location has been chosen yet, so the check fails with the permission message.
        vm.checkLocationAndVerifyGeofence(app)
        assertEquals(false, vm.isWithinGeofence.value)
        assertEquals("Location permissions are required to verify proximity.", vm.locationErrorMessage.value)

        // These coordinates lie within 500 m of one of the ferry's terminals.
        vm.setActiveLocation(ActiveLocation.DynamicTerminal("Near Vypin", 9.9830, 76.2500))
        vm.checkLocationAndVerifyGeofence(app)
        assertEquals(true, vm.isWithinGeofence.value)
        assertNull(vm.locationErrorMessage.value)

        vm.setActiveLocation(ActiveLocation.DebugPreset(SimulatedLocation.OUT_OF_RANGE))
        vm.checkLocationAndVerifyGeofence(app)
        assertEquals(false, vm.isWithinGeofence.value)
        // The rejection message names both terminals of the selected route.
        assertEquals(
            "You must be within 500 meters of either ${ferry.terminalAName} or ${ferry.terminalBName} to submit a status report.",
            vm.locationErrorMessage.value
        )
    }

    @Test
    fun stopSearchAsksOverpassThenNominatim() {
        withOsmStandIn { osm ->
            // The first mirror is down: the next one answers.
            System.setProperty("commuterhub.overpass.urls", "http://127.0.0.1:9/api/interpreter,${osm.url}/api/interpreter")
            val vm = StatusViewModel(app)
            vm.searchStopsOnOsm("vypin")
            idleUntil { vm.osmSearchResults.value.isNotEmpty() && !vm.isOsmSearching.value }
            // The names and their order come from the Overpass answer.
            assertEquals(listOf("Vypin Ferry Terminal", "Vypin RORO Jetty", "Vypin Bus Stand"), vm.osmSearchResults.value.map { it.first })

            // Overpass down: Nominatim answers, its names cut at the first comma.
            System.setProperty("commuterhub.overpass.urls", "http://127.0.0.1:9/api/interpreter")
            System.setProperty("commuterhub.nominatim.url", osm.url)
            vm.searchStopsOnOsm("Kaloor")
            idleUntil { vm.osmSearchResults.value.map { it.first } == listOf("Kaloor Metro Station", "Kaloor Bus Stand") }
        }
    }
}
