/*
 * Drives the dashboard screen under Robolectric through the launch, click, menu and chooseLocation
 * helpers of AppTest, then checks what Compose renders and which intents, clipboard entries and
 * network reactions follow. Routes are usually matched by their exact text and counted, because a
 * pinned route is drawn once in the pinned section and once in the directory. Some tests seed
 * Firestore and Room before launch, so the startup clean-up and the remote maintenance message can
 * be observed. Connectivity is simulated by calling every registered network callback on the
 * shadow ConnectivityManager.
 */
package com.example.servicestatusapp

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    /**
     * Counts semantics nodes whose text equals the argument exactly; a result of 2 means the route
     * is both pinned and listed.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun startShowsTheSeededRoutesWithTheDefaultFavouritePinned() {
        launch()
        composeRule.waitForText("VYPIN - Cherai Bus Route")
        composeRule.onNodeWithText("All Services Directory").assertExists()
        composeRule.onNodeWithText("★ Pinned Favorites").assertExists()
        // The default favourite ferry appears twice: once as a pinned card and once as a directory
        // row.
        assertEquals(2, count("Fort Kochi - VYPIN RORO Ferry"))
        composeRule.onNodeWithText("How Commuter Hub works").assertExists()
        composeRule.onNodeWithText("Seaside Guest Villa").assertExists()
    }

    @Test
    fun onboardingStaysGoneAfterGotItAndARestart() {
        launch()
        click("Got it")
        composeRule.onNodeWithText("How Commuter Hub works").assertDoesNotExist()
        scenario.close()
        launch()
        composeRule.onNodeWithText("How Commuter Hub works").assertDoesNotExist()
    }

    @Test
    fun searchMatchesNameTypeOrTerminal() {
        launch()
        val search = composeRule.onNodeWithText("Search by route, type or terminal")
        search.performTextInput("cherai")
        // Waiting for the metro row to vanish ensures the filter has been applied before anything
        // is counted.
        composeRule.waitUntil { count("Kochi Metro Line 1 (Aluva - Tripunithura)") == 0 }
        assertEquals(1, count("VYPIN - Cherai Bus Route"))
        assertEquals(1, count("Fort Kochi - VYPIN RORO Ferry")) // only its pinned card
        search.performTextReplacement("metro")
        composeRule.waitForText("Kochi Metro Line 1 (Aluva - Tripunithura)")
        assertEquals(0, count("VYPIN - Cherai Bus Route"))
        search.performTextReplacement("hovercraft")
        // The empty-state message holds more text than this phrase, so only a substring match
        // finds it.
        composeRule.waitForText("No routes found", substring = true)
    }

    @Test
    fun choosingATerminalListsNearbyRoutesNearestFirst() {
        launch()
        composeRule.onNodeWithText("All Services Directory").assertExists()
        chooseLocation("Fort Kochi RORO Terminal")
        composeRule.waitForText("★ Nearby Services")
        composeRule.onNodeWithText("📍 Location: At Fort Kochi RORO Terminal").assertExists()
        // Each distance label has the form "📍 x km away". The unmerged tree is searched so that
        // every label is its own node, and the number is cut out and parsed.
        val distances = composeRule.onAllNodesWithText("km away", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text.removePrefix("📍 ").removeSuffix(" km away").toDouble() }
        assertEquals(3, distances.size)
        // The chosen terminal is one end of the ferry route, so the nearest entry is exactly 0.0
        // km.
        assertEquals(0.0, distances.first(), 0.0)
        // The list equals its sorted copy only when the routes are shown nearest first.
        assertEquals(distances.sorted(), distances)
    }

    @Test
    fun starPinsAndUnpinsARoute() {
        launch()
        val metro = "Kochi Metro Line 1 (Aluva - Tripunithura)"
        composeRule.onAllNodesWithContentDescription("Favourite toggle")[1].performClick() // rows by name: ferry, metro, bus
        // Pinning the metro adds a pinned card, so its name now appears twice.
        composeRule.waitUntil { count(metro) == 2 }
        composeRule.onAllNodesWithContentDescription("Favourite toggle")[1].performClick()
        composeRule.waitUntil { count(metro) == 1 }
        // The pinned default ferry is unpinned from its card, which leaves no favourites and
        // removes the section heading.
        composeRule.onNodeWithContentDescription("Unpin favourite").performClick()
        composeRule.waitUntil { count("★ Pinned Favorites") == 0 }
    }

    @Test
    fun copyingTheCouponShowsItAndFillsTheClipboard() {
        launch()
        click("Copy Code")
        composeRule.waitForText("Code copied: SEASIDE25")
        assertEquals("SEASIDE25", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun sharingARouteTheAppAndTheWebsite() {
        launch()
        composeRule.onNodeWithContentDescription("Share VYPIN - Cherai Bus Route").performClick()
        // The shadow records each started activity. Sharing goes through a chooser whose
        // EXTRA_INTENT holds the actual send intent carrying the text.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is passed as the assertion message, so a failure prints it.
        assertTrue(shared, shared.startsWith("VYPIN - Cherai Bus Route (Bus): Normal Service."))

        menu("Share App")
        // This local val hides the class property app, which is why the last assertion writes
        // this.app.
        val app = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(app.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Download Commuter Hub"))
        menu("Visit Website")
        assertEquals("https://www.appmaker.example", shadowOf(this.app).nextStartedActivity.dataString)
    }

    @Test
    fun statusBarShowsOfflineAndMaintenanceAndTheStartCleansUp() {
        val firestore = FirebaseFirestore.getInstance()
        // Written before launch so that the maintenance message must be loaded from remote config
        // at startup.
        firestore.collection("app_config").document("defaults").set(mapOf("maintenance_message" to "Water Metro closed today"))
        // A service whose creatorId is auto_seeder is expected to be deleted by the start (see the
        // wait on this document below).
        firestore.collection("services").document("auto_seeded_x").set(mapOf("creatorId" to "auto_seeder"))
        val dao = FerryDatabase.getDatabase(app).statusReportDao()
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. The stored report is older than that and must
        // be gone once startup has run.
        val eightDays = 8L * 24 * 60 * 60 * 1000
        runBlocking { dao.insertReport(StatusReport("old", "VYPIN_bus_line", FerryStatus.SUSPENDED, null, System.currentTimeMillis() - eightDays, "u")) }

        launch()
        composeRule.waitForText("Water Metro closed today")
        // No network callback has fired yet at this point, so the app shows the offline banner.
        composeRule.onNodeWithText("You are offline. Showing the last known statuses.").assertExists()
        composeRule.waitUntil { !firestore.collection("services").document("auto_seeded_x").get().result.exists() }
        composeRule.waitUntil { runBlocking { dao.getAllReports() }.isEmpty() }

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Reporting the active network as available to every callback makes the app treat the
        // device as online.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        composeRule.waitUntil { count("You are offline. Showing the last known statuses.") == 0 }
        // Wi-Fi drops while mobile data stays up: still online, until that goes too.
        val mobile = ShadowNetwork.newInstance(2)
        // The new network comes up before the old one is lost, so at least one network is
        // available at every moment.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(mobile); it.onLost(connectivity.activeNetwork!!) }
        // Lets pending recompositions settle, so the zero count below means the banner really
        // stayed hidden.
        composeRule.waitForIdle()
        assertEquals(0, count("You are offline. Showing the last known statuses."))
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(mobile) }
        composeRule.waitForText("You are offline. Showing the last known statuses.")
    }
}
