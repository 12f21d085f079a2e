package com.example.servicestatusapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuDialogsTest : AppTest() {
    private fun bugReports() = FirebaseFirestore.getInstance().collection("bug_reports").get().result.documents

    @Test
    fun faqAndDisclaimerOpenAndClose() {
        launch()
        menu("FAQ")
        composeRule.waitForText("Frequently Asked Questions")
        click("Close")
        composeRule.onNodeWithText("Frequently Asked Questions").assertDoesNotExist()
        menu("Disclaimer")
        composeRule.waitForText("Commuter Hub shows what commuters report", substring = true)
        click("Close")
        // After Close, no node titled "Disclaimer" may remain.
        composeRule.onNodeWithText("Disclaimer").assertDoesNotExist()
    }

    @Test
    fun bugReportNeedsTenCharactersThenIsStoredAndMailed() {
        // A throwaway SMTP server on a free port with authentication turned off. The app is
        // pointed at this port through a system property.
        val smtp = GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        smtp.start()
        try {
            System.setProperty("commuterhub.smtp.port", smtp.smtp.port.toString())
            launch()
            menu("Report a Bug")
            click("Category: Wrong status")
            click("App crash")
            val description = composeRule.onNodeWithText("Describe the problem (10+ characters)")
            // "Crash" has only 5 characters, so Submit must leave the dialog open and store
            // nothing.
            description.performTextInput("Crash")
            click("Submit")
            composeRule.onNodeWithText("Report a Bug").assertExists()
            assertEquals(0, bugReports().size)

            description.performTextInput(" when I open a route")
            click("Submit")
            composeRule.waitForText("Thank you! Bug report submitted successfully.")
            // Waits up to 10 s for the mail to arrive.
            composeRule.waitUntil(10_000) { smtp.receivedMessages.isNotEmpty() }
            val mail = smtp.receivedMessages.single()
            assertEquals("Bug Report [App crash] - Commuter Hub", mail.subject)
            assertTrue(GreenMailUtil.getBody(mail).contains("Crash when I open a route"))
            assertEquals("App crash", bugReports().single().getString("category"))
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            smtp.stop()
        }
    }

    @Test
    fun aLocationWithNoRouteNearbySeedsRoutesFromOpenStreetMap() {
        withOsmStandIn {
            launch()
            chooseLocation("Remote / Out of Range")
            composeRule.waitForText("Kottayam Boat Jetty - Changanassery Boat Jetty Link")
            composeRule.waitForText("Kottayam Railway Station - Chingavanam Railway Station Link")
            composeRule.waitForText("Kottayam KSRTC Bus Station - Changanassery KSRTC Bus Station Link")
            // None of the seeded routes may be stored in Firestore with creatorId auto_seeder.
            assertEquals(0, FirebaseFirestore.getInstance().collection("services").whereEqualTo("creatorId", "auto_seeder").get().result.size())
        }
    }

    @Test
    fun withOpenStreetMapDownTheLocalFallbackIsSeeded() {
        launch()
        chooseLocation("Remote / Out of Range")
        composeRule.waitForText("Local Terminal Station A - Local Terminal Station B Link")
        composeRule.waitForText("Local Ferry Dock A - Local Ferry Dock B Link")
    }
}
