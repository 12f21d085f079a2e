/*
 * Resets the shared search query state to an empty string when invoked.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

class ClearSearchQuery(val searchStopQuery: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        searchStopQuery.value = ""
    }
}
