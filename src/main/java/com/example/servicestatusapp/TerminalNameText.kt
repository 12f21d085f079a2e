/*
 * Composable that shows a dynamic terminal's name as 11sp text.
 */
package com.example.servicestatusapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class TerminalNameText(private val terminal: ActiveLocation.DynamicTerminal) {
    @Composable
    operator fun invoke() {
        // Only the size is set, so colour and other styling come from the surrounding theme.
        Text(text = terminal.name, fontSize = 11.sp)
    }
}
