/*
 * Action that sets the shared delete-confirm flag, which the dismiss action and the cancel label
 * both read.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmAction(private val showDeleteConfirm: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
