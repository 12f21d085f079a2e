/*
 * Action that opens a fixed web address as a view intent through the given Context.
 */
package com.example.servicestatusapp

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWebsiteAction(private val context: Context) : Function0<Unit> {
    override fun invoke() {
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example")).also { context.startActivity(it) }
    }
}
