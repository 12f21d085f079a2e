/*
 * Action that sets the shared FAQ-dialog flag so the dialog shows.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class ShowFaqAction(private val showFaqDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showFaqDialog.value = true
    }
}
