/*
 * Action that builds a plain-text send intent with a fixed promotional message and link. It then
 * starts it through a chooser.
 */
package com.example.servicestatusapp

import android.content.Context
import android.content.Intent

internal class ShareAppAction(private val context: Context) : Function0<Unit> {
    override fun invoke() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "Track Kochi transit service statuses in real-time! Download Commuter Hub: https://www.appmaker.example/commuter-hub/"
            )
            // The text/plain type limits the targets to apps that accept plain text.
            type = "text/plain"
        }
        // The chooser wrapper shows the target picker on every share instead of reusing a saved
        // default app.
        val shareIntent = Intent.createChooser(sendIntent, "Share Commuter Hub via")
        context.startActivity(shareIntent)
    }
}
