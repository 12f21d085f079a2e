/*
 * Dismiss action that closes the delete confirmation first and dismisses fully only on a second
 * call.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class RenameDismissAction(
    private val onDismiss: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // With confirmation open, one call only clears the flag and onDismiss is not called.
        if (showDeleteConfirm.value) {
            showDeleteConfirm.value = false
        } else {
            onDismiss()
        }
    }
}
