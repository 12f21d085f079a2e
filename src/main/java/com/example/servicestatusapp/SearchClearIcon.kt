/*
 * Shows a clear button only while the shared search query has text. Tapping it runs
 * ClearSearchQuery on the same state, which empties it and hides the button again on the next
 * recomposition.
 */
package com.example.servicestatusapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SearchClearIcon(
    val searchStopQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        if (searchStopQuery.value.isNotEmpty()) {
            IconButton(onClick = ClearSearchQuery(searchStopQuery)) {
                Icon(Icons.Default.Clear, contentDescription = "Clear")
            }
        }
    }
}
