package com.example.servicestatusapp

import androidx.compose.runtime.MutableState
import kotlin.Unit

/**
 * Text field callback that stores the raw query, with no trimming.
 */
class SearchQueryChanged(val searchStopQuery: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        searchStopQuery.value = it
    }
}
