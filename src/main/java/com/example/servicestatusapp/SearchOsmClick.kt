/*
 * Forwards the current search query text to the supplied search callback when invoked.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

class SearchOsmClick(
    val onSearchOsm: (String) -> Unit,
    val searchStopQuery: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        onSearchOsm(searchStopQuery.value)
    }
}
