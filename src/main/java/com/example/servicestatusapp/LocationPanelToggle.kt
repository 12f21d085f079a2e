/*
 * Flips the shared isExpanded flag on each call, so repeated clicks alternate its value.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class LocationPanelToggle(
    private val isExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isExpanded.value = !isExpanded.value
    }

}
