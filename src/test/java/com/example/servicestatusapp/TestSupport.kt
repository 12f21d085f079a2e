package com.example.servicestatusapp

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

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
    }
}

/** Waits until a node with this text (or containing it) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper while background work (Room, the stand-ins) goes on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
