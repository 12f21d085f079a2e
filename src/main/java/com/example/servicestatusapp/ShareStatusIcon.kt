/*
 * Composable wrapper that draws the standard share icon at 14dp, tinted with the given text colour
 * at 55% opacity, so it looks fainter than text in that colour and is labelled "Share status" for
 * accessibility.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ShareStatusIcon(
    private val textColor: Color,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Share,
            contentDescription = "Share status",
            modifier = Modifier.size(14.dp),
            tint = textColor.copy(alpha = 0.55f)
        )
    }

}
