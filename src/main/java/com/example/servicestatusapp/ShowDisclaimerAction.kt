/*
 * Action that sets the shared disclaimer-dialog flag so the dialog shows.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class ShowDisclaimerAction(private val showDisclaimerDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showDisclaimerDialog.value = true
    }
}
