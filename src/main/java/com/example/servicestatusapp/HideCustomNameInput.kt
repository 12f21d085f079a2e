/*
 * Closes the custom name input by setting its shared visibility flag to false.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

class HideCustomNameInput(val showCustomNameInput: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showCustomNameInput.value = false
    }
}
