/*
 * Draws the card section for terminal B: a bold heading, the chosen stop's name with its latitude
 * and longitude or a grey placeholder, and a button for choosing B. The button only sets the
 * shared selection index to 2 and does no picking itself. ConfirmCustomStop writes to these same
 * terminal B name and coordinate states for any index other than 1, and this view reads them.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TerminalBStopContent(
    val terminalBName: MutableState<String>,
    val terminalBLat: MutableState<Double>,
    val terminalBLng: MutableState<Double>,
    val selectingTerminalIndex: MutableState<Int?>
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Terminal B Stop", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            // An empty name alone means no stop is chosen, and the coordinates are not checked.
            // For example, a stop named "Depot" at 1.5, 2.25 renders as "📍 Depot (1.5, 2.25)".
            if (terminalBName.value.isNotEmpty()) {
                Text(
                    "📍 ${terminalBName.value} (${terminalBLat.value}, ${terminalBLng.value})",
                    fontSize = 11.sp
                )
            } else {
                Text("No stop selected", color = Color.Gray, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = {
                    selectingTerminalIndex.value = 2
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text("Select B")
            }
        }
    }
}
