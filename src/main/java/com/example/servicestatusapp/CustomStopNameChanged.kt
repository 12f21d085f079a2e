/*
 * Copies each edited text value into the shared custom stop name state.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

class CustomStopNameChanged(val customStopName: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(name: String) {
        customStopName.value = name
    }
}
