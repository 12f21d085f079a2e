/*
 * Composable wrapper that draws the filled star icon at 16dp in the given text colour at full
 * opacity, with a content description that names the unpin action for accessibility.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class UnpinFavouriteIcon(
    private val textColor: Color,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Star,
            contentDescription = "Unpin favourite",
            modifier = Modifier.size(16.dp),
            tint = textColor,
        )
    }

}
