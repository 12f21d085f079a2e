/*
 * Copies a code to the clipboard as plain text, then confirms it with a snackbar shown from the
 * given coroutine scope.
 */
package com.example.servicestatusapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyCodeHandler(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(code: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("coupon", code))
        // showSnackbar suspends until the snackbar is dismissed, so invoke launches it rather than
        // waiting.
        coroutineScope.launch { snackbarHostState.showSnackbar("Code copied: $code") }
    }
}
