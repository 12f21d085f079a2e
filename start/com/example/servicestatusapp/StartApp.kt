package com.example.servicestatusapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import osm.OsmStandInServer

/**
 * The start command (README): runs MainActivity in its host here, Robolectric, with the
 * OpenStreetMap stand-in and a local SMTP server (GreenMail) up and pointed at by their settings.
 * Once the dashboard shows, it prints the texts on the screen and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val composeRule = createAndroidComposeRule<MainActivity>()
    private val osm = OsmStandInServer()
    /**
     * dynamicPort() lets GreenMail take a free port when it starts, so the port setting can only
     * be read from it after smtp.start().
     */
    private val smtp = GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())

    private val services = object : ExternalResource() {
        override fun before() {
            osm.start()
            smtp.start()
            System.setProperty("commuterhub.overpass.urls", "${osm.url}/api/interpreter")
            System.setProperty("commuterhub.nominatim.url", osm.url)
            System.setProperty("commuterhub.smtp.host", "127.0.0.1")
            System.setProperty("commuterhub.smtp.port", smtp.smtp.port.toString())
            // The host's network: connected, with internet.
            val connectivity = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
            // Marks the active network as having internet capability, so code that inspects
            // NetworkCapabilities sees a connection.
            shadowOf(connectivity).setNetworkCapabilities(
                connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            )
        }

        // Stops the servers in the reverse order of their start.
        override fun after() {
            smtp.stop()
            osm.stop()
        }
    }

    /**
     * services is the outer rule, so it runs before the compose rule launches the activity and
     * finishes after the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(services).around(composeRule)

    @Test
    fun start() {
        // Any text containing "RORO Ferry" appears only once a ferry route is listed, for example
        // "Fort Kochi - VYPIN RORO Ferry". The unmerged tree is searched so that each text node is
        // seen on its own.
        composeRule.waitUntil(20_000) {
            texts(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).any { it.contains("RORO Ferry") }
        }
        // Lets pending recomposition settle, so the printout and the screenshot show the same
        // frame.
        composeRule.waitForIdle()
        println("== Commuter Hub: the texts on the screen")
        texts(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val screenshot = File("target/commuter-hub-dashboard.png")
        // The bitmap has the decor view's size. NATIVE graphics mode, set on the class, lets
        // Robolectric draw real pixels into it.
        composeRule.runOnUiThread {
            val view = composeRule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${screenshot.absolutePath}")
    }

    /**
     * Walks depth-first, parent before children. For each node it collects its text pieces joined
     * by spaces, its editable text if non-empty, and its content description in brackets. A menu
     * icon with the description "Menu" therefore prints as "[Menu]".
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        ) + node.children.flatMap { texts(it) }
}
