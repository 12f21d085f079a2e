/*
 * Button label that switches between "Back" and "Cancel" using the shared delete-confirm flag. As
 * a RowScope extension it can only be called inside a Row-scoped slot.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RenameCancelButtonLabel(private val showDeleteConfirm: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading .value during composition subscribes this label, so it recomposes whenever the
        // flag changes.
        Text(text = if (showDeleteConfirm.value) "Back" else "Cancel")
    }
}
