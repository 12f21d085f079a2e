package com.example.servicestatusapp

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import osm.OsmStandInServer

/**
 * Starts each test as a fresh install whose outside servers point at this machine (port 9, where
 * nothing listens, unless a test starts a stand-in), and ends it as an uninstall would.
 */
class FreshInstallRule : ExternalResource() {
    override fun before() {
        System.setProperty("commuterhub.overpass.urls", "http://127.0.0.1:9/api/interpreter")
        System.setProperty("commuterhub.nominatim.url", "http://127.0.0.1:9")
        System.setProperty("commuterhub.smtp.host", "127.0.0.1")
        System.setProperty("commuterhub.smtp.port", "9")
    }

    override fun after() {
        FirebaseFirestore.getInstance().terminate()
        FirebaseAuth.getInstance().signOut()
        val field = FerryDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as FerryDatabase?)?.close()
        field.set(null, null)
        // The default view model factory keeps the first Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Waits until a node with this text (or containing it) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the block with the OpenStreetMap stand-in up and the app's Overpass setting pointed at it. */
fun withOsmStandIn(block: (OsmStandInServer) -> Unit) {
    val osm = OsmStandInServer().start()
    try {
        System.setProperty("commuterhub.overpass.urls", "${osm.url}/api/interpreter")
        block(osm)
    } finally {
        osm.stop()
    }
}

/** Runs the main looper while background work (Room, the stand-ins) goes on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Starts MainActivity as a user does, after whatever a test has set up, and drives its screens. */
abstract class AppTest {
    val composeRule = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshInstallRule()).around(object : ExternalResource() {
        override fun after() {
            if (::scenario.isInitialized) scenario.close()
        }
    }).around(composeRule).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) {
            // What the screen showed, to read beside the failure.
            runCatching {
                val roots = composeRule.onAllNodes(isRoot(), useUnmergedTree = true)
                repeat(roots.fetchSemanticsNodes().size) { println("SCREEN " + roots[it].printToString()) }
            }
        }
    })

    val app: Application = ApplicationProvider.getApplicationContext()

    /** Launches the app and waits past the splash for the seeded routes. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        composeRule.waitForText("Kochi Metro Line 1 (Aluva - Tripunithura)")
        composeRule.waitForText("Fort Kochi - VYPIN RORO Ferry")
    }

    fun viewModel(): StatusViewModel {
        lateinit var model: StatusViewModel
        scenario.onActivity { model = ViewModelProvider(it)[StatusViewModel::class.java] }
        return model
    }

    fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    fun menu(item: String) {
        composeRule.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }

    fun chooseLocation(name: String) {
        click("📍 Location: My Current Location")
        composeRule.onNodeWithText(name).performScrollTo().performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("📍 Location: My Current Location").fetchSemanticsNodes().isEmpty() }
    }
}
