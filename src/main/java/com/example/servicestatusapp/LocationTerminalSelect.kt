/*
 * Click handler bound to one DynamicTerminal when it is built; each call passes that terminal to
 * onSelect, then sets isExpanded to false.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class LocationTerminalSelect(
    private val onSelect: (ActiveLocation) -> Unit,
    private val terminal: ActiveLocation.DynamicTerminal,
    private val isExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelect.invoke(terminal)
        isExpanded.value = false
    }

}
