/*
 * Sets the shared showAddDialog state to true; calling it again leaves the state true.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class ShowAddDialogAction(
    private val showAddDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAddDialog.value = true
    }
}
