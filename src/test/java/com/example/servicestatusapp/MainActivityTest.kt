package com.example.servicestatusapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshInstallRule()).around(composeRule)

    @Test
    fun startShowsDashboardWithSeededRoutes() {
        try { composeRule.waitForText("Fort Kochi - Vypin RORO Ferry") } finally { composeRule.onRoot(useUnmergedTree = true).printToLog("TREE") }
        composeRule.onNodeWithText("Commuter Hub").assertExists()
    }
}
