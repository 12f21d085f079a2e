/*
 * Confirm action that sends the current shared name text to onConfirm.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class RenameConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val newName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // trim removes whitespace at both ends, so "  Bus  " becomes "Bus" and an all-blank entry
        // becomes "".
        onConfirm(newName.value.trim())
    }
}
