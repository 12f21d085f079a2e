/*
 * Composable star icon whose tint is fixed by the favourite flag passed at construction; each
 * state change needs a new instance.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Star icon for favourite toggle.
 * Tinted with the primary color when favourite, faded outline color when not.
 */
internal class FavouriteStarIcon(private val isFavorite: Boolean) {
    @Composable
    operator fun invoke() {
        // Colours are read from MaterialTheme at composition, so the tint follows the enclosing
        // theme.
        val tint = if (isFavorite)
            MaterialTheme.colorScheme.primary
        else
            MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Star,
            contentDescription = "Favourite toggle",
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }
}
