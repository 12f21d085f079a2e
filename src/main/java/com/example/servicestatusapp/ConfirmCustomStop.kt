/*
 * When invoked, saves the pending custom stop name and coordinates into the terminal A or terminal
 * B state, chosen by the shared selection index. It then hides the name input and clears the index
 * and the pending name, so the next custom stop starts empty.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

class ConfirmCustomStop(
    val customStopName: MutableState<String>,
    val selectingTerminalIndex: MutableState<Int?>,
    val terminalAName: MutableState<String>,
    val customLat: MutableState<Double>,
    val terminalALat: MutableState<Double>,
    val customLng: MutableState<Double>,
    val terminalALng: MutableState<Double>,
    val terminalBName: MutableState<String>,
    val terminalBLat: MutableState<Double>,
    val terminalBLng: MutableState<Double>,
    val showCustomNameInput: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // A blank name such as "   " changes nothing: the input stays open and both terminals keep
        // their values.
        if (customStopName.value.isNotBlank()) {
            // Any selection other than terminal A is stored as terminal B
            when (selectingTerminalIndex.value) {
                1 -> {
                    terminalAName.value = customStopName.value
                    terminalALat.value = customLat.value
                    terminalALng.value = customLng.value
                }

                else -> {
                    terminalBName.value = customStopName.value
                    terminalBLat.value = customLat.value
                    terminalBLng.value = customLng.value
                }
            }
            showCustomNameInput.value = false
            selectingTerminalIndex.value = null
            // Only the name is cleared here; the custom lat and lng keep their last values.
            customStopName.value = ""
        }
    }
}
