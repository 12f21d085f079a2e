/*
 * Click handler that passes ActiveLocation.Disabled to onSelect and then sets isExpanded to false,
 * in that order.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class LocationDisabledSelect(
    private val onSelect: (ActiveLocation) -> Unit,
    private val isExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelect.invoke(ActiveLocation.Disabled)
        isExpanded.value = false
    }

}
