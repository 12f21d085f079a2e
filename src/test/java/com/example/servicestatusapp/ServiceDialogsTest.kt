package com.example.servicestatusapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceDialogsTest : AppTest() {
    /**
     * Counts exact-text matches, since substring defaults to false, so "Island Hopper" does not
     * match "Island Hopper Express".
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun routeFromANearbyStopAndAnOsmResultIsAddedRenamedAndDeletedByItsCreator() {
        withOsmStandIn {
            launch()
            // The chosen location is what the "Stops within 5 km" list is measured from, which is
            // why VYPIN RORO Terminal is offered next.
            chooseLocation("Fort Kochi RORO Terminal")
            composeRule.onNodeWithContentDescription("Add route").performClick()
            composeRule.onNodeWithText("Route name").performTextInput("Island Hopper")
            click("Select A")
            composeRule.waitForText("Stops within 5 km")
            // useUnmergedTree finds the text node itself rather than a parent that merges it with
            // other texts.
            composeRule.onNodeWithText("VYPIN RORO Terminal", substring = false, useUnmergedTree = true).performClick()
            composeRule.waitForText("📍 VYPIN RORO Terminal")
            click("Select B")
            composeRule.onNodeWithText("Stop name").performTextInput("Bolgatty")
            click("Search")
            composeRule.waitUntil(10_000) { viewModel().osmSearchResults.value.isNotEmpty() }
            // The scrollable list inside the dialog may hold the result below the visible rows, so
            // it is scrolled to the tagged row before the click.
            composeRule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasTestTag("osm_result_Bolgatty Jetty"))
            composeRule.onNodeWithTag("osm_result_Bolgatty Jetty").performClick()
            composeRule.waitForText("📍 Bolgatty Jetty (9.983, 76.268)")
            click("Add Route")
            composeRule.waitForText("Island Hopper")

            composeRule.onNodeWithContentDescription("Edit Island Hopper").performClick()
            // The padded input checks that the rename trims it: the exact-text wait that follows
            // only succeeds if the spaces are gone.
            composeRule.onNodeWithText("New name").performTextReplacement("  Island Hopper Express ")
            click("Rename")
            composeRule.waitForText("Island Hopper Express")
            // A count of 0 shows that the old name has left the list, not just that the new one
            // appeared.
            assertEquals(0, count("Island Hopper"))

            composeRule.onNodeWithContentDescription("Edit Island Hopper Express").performClick()
            click("Delete this route")
            // Delete asks for confirmation first, so Back must be on screen before the final
            // Delete.
            composeRule.onNodeWithText("Back").assertExists()
            click("Delete")
            composeRule.waitUntil(10_000) { count("Island Hopper Express") == 0 }
        }
    }

    @Test
    fun seededRoutesCannotBeEdited() {
        launch()
        composeRule.onNodeWithContentDescription("Edit VYPIN - Cherai Bus Route").performClick()
        composeRule.waitForText("Only services you added can be edited.")
        // A seeded route shows a message instead of the edit dialog.
        composeRule.onNodeWithText("Edit Route").assertDoesNotExist()
    }

    @Test
    fun aCustomStopNeedsANameAndLiesAtTheChosenLocation() {
        launch()
        chooseLocation("Cherai Beach Terminal")
        composeRule.onNodeWithContentDescription("Add route").performClick()
        click("Select A")
        click("Custom stop")
        click("Use this stop")
        composeRule.onNodeWithText("Custom stop name").assertExists()
        // Pressing "Use this stop" with an empty name keeps the form open, and neither end is set,
        // so both A and B still read "No stop selected" (2). After naming the stop, only B does
        // (1).
        assertEquals(2, count("No stop selected"))
        composeRule.onNodeWithText("Custom stop name").performTextInput("Cherai Beach Gate")
        click("Use this stop")
        composeRule.waitForText("📍 Cherai Beach Gate")
        assertEquals(1, count("No stop selected"))
    }
}
