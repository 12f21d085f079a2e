/*
 * Builds the inner row of a search button. While searching it shows a small progress spinner with
 * a searching label; otherwise it shows a search icon with a plain label. The flag is fixed when
 * the instance is built, so each instance always draws the same branch.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SearchButtonContent(private val isOsmSearching: Boolean) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isOsmSearching) {
            // The spinner is drawn in onPrimary, the Material colour for content on a
            // primary-coloured surface, with a thin 2dp stroke at 18dp.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text("Searching...")
        }
        else {
            // The description is null because the adjacent "Search" text already labels the
            // button.
            Icon(Icons.Default.Search, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Search")
        }
    }
}
