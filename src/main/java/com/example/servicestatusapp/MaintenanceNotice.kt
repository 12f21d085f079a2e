/*
 * Renders a one-line maintenance banner: an info icon and the current message inside a full-width,
 * reddish, rounded box. It is an extension on AnimatedVisibilityScope, so it can only be called
 * within AnimatedVisibility content, which controls when the banner appears.
 */
package com.example.servicestatusapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.MaintenanceNotice(maintenanceMessage: State<String>) {
    // Padding is applied both before and after the background. The 6dp top padding stays outside
    // the tinted box, while the 12dp and 8dp padding insets the content inside it.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .background(Color(0xFFFCE8E6), RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Info, "Notice", modifier = Modifier.size(16.dp), tint = Color(0xFFC5221F))
        Spacer(modifier = Modifier.width(8.dp))
        // Reading maintenanceMessage.value here makes the text recompose whenever the message
        // state changes.
        Text(
            text = maintenanceMessage.value,
            color = Color(0xFF7B1010),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
