package com.example.servicestatusapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * A distinct named composable [SubmitButtonText] representing the text content of the submit button.
 */
@Composable
fun RowScope.SubmitButtonText(reportSubmitted: State<Boolean>) {
    // Reading reportSubmitted.value here makes the label recompose and switch whenever the flag
    // changes.
    Text(
        text = if (reportSubmitted.value) "Submitted!" else "Submit Report",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
