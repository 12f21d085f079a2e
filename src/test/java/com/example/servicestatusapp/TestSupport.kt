package com.example.servicestatusapp

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.rules.ExternalResource

/** Ends each test as an uninstall would: no database, no Firestore documents, nobody signed in. */
class FreshInstallRule : ExternalResource() {
    override fun after() {
        FirebaseFirestore.getInstance().terminate()
        FirebaseAuth.getInstance().signOut()
        val field = FerryDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as FerryDatabase?)?.close()
        field.set(null, null)
    }
}

/** Waits until a node with this text (or containing it) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
