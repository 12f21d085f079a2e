/*
 * Covers reporting from a route's screen, simulated alerts and push notifications. Location-gated
 * reports need a nearby terminal to be chosen first, after which the cooldown blocks a second
 * submission. Alerts and push messages are checked through the shadow NotificationManager,
 * including channel, title, text and the activity each notification opens.
 */
package com.example.servicestatusapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportAndAlertsTest : AppTest() {
    /**
     * A getter, so each use reads the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Opens the first node with the route's name and waits for the proximity check. A location
     * near the route must have been chosen beforehand.
     */
    private fun openReport(route: String) {
        composeRule.onAllNodesWithText(route).onFirst().performClick()
        composeRule.waitForText("✓ Location verified: you are near this route.")
    }

    @Test
    fun reportNearATerminalIsAcceptedAndTheCooldownStopsASecondOne() {
        launch()
        chooseLocation("Fort Kochi RORO Terminal")
        openReport("Fort Kochi - VYPIN RORO Ferry")
        click("Reduced Service")
        composeRule.onNodeWithText("Comment (optional)").performTextInput("Long queue at the jetty")
        click("Submit Report")
        composeRule.waitForText("✓ Report submitted! Thank you for contributing.")
        // The route card summarises the new consensus and its count of recent reports.
        composeRule.waitForText("● Reduced Service · 1 recent report(s)")

        openReport("Fort Kochi - VYPIN RORO Ferry")
        composeRule.onNodeWithText("Current status: Reduced Service").assertExists()
        composeRule.onNodeWithText("Reduced Service · \"Long queue at the jetty\"", substring = true).assertExists()
        // The same route again, inside the cooldown, so the submission is refused with the waiting
        // time.
        click("Submit Report")
        composeRule.waitForText("You can submit another report for this route in 15 minute(s). Thank you for contributing!")
    }

    @Test
    fun simulatedAlertOnAPinnedRoutePostsANotification() {
        launch()
        val stars = composeRule.onAllNodesWithContentDescription("Favourite toggle")
        // Rows are ordered ferry, metro, bus. Pinning the metro and the bus next to the default
        // ferry makes all three routes favourites.
        stars[1].performClick()
        stars[2].performClick()
        // With every route pinned, a simulated alert on any route concerns a pinned route.
        composeRule.waitUntil(10_000) { viewModel().favorites.value.size == 3 }
        menu("Simulate Alert")
        composeRule.waitForText("🔔 ALERT: Pinned Route", substring = true)
        composeRule.waitUntil { notifications.isNotEmpty() }
        val alert = notifications.single()
        assertEquals("commuter_hub_alerts", alert.channelId)
        assertEquals("Route Status Changed", alert.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(alert.extras.getString(Notification.EXTRA_TEXT)!!.contains("status shifted from Normal Service to"))
    }

    @Test
    fun pushMessagesPostTheirDataPayloadOrTheDefaults() {
        // The manifest must register exactly this service for Firebase messaging events.
        val services = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(CommuterHubMessagingService::class.java.name, services.single().serviceInfo.name)

        val service = Robolectric.setupService(CommuterHubMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("hub@fcm.googleapis.com").addData("title", "Ferry update").addData("body", "Vypin RORO suspended").build())
        // A message with no data payload must fall back to the default title and body.
        service.onMessageReceived(RemoteMessage.Builder("hub@fcm.googleapis.com").build())
        val posted = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(posted.toString(), posted.containsAll(listOf(
            "Ferry update" to "Vypin RORO suspended",
            "Commuter Hub Update" to "A transit route status was updated."
        )))
        // Each notification opens the app, also after another one was tapped.
        notifications.forEach {
            it.contentIntent.send()
            // Sending the content intent must start MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}
