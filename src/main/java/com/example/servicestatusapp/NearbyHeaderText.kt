/*
 * Shows the service list heading, with the nearby label only while the observed location is
 * active.
 */
package com.example.servicestatusapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun NearbyHeaderText(simulatedLocation: State<ActiveLocation>) {
    // Reading the value during composition makes the heading recompose when the location state
    // changes.
    val activeLocation = simulatedLocation.value
    Text(
        text = if (activeLocation.isActive) "★ Nearby Services" else "All Services Directory",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
