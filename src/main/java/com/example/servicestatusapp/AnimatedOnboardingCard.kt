/*
 * Draws the onboarding card that explains the status colours, the location rule for reports and
 * the report time window. The class holds a context, a key and a visibility state from its caller,
 * and its composable invoke draws the card each time it recomposes. None of those three values
 * affects the drawing. They are only passed on to the click handler of the dismiss button, so the
 * caller's MutableState is the state that handler receives.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * showOnboarding is held as the MutableState object itself, not its current Boolean, so anything
 * the click handler writes is seen by every reader of that same state.
 */
internal class AnimatedOnboardingCard(
    private val context: Context,
    private val onboardingKey: String,
    private val showOnboarding: MutableState<Boolean>,
) {
    /**
     * Takes all its colours from the current MaterialTheme, so the card follows whatever colour
     * scheme encloses the call.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The container is primaryContainer at 60% opacity, and all text uses onPrimaryContainer
        // so it keeps its contrast on that background.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
            )
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "How Commuter Hub works",
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Spacer(Modifier.height(10.dp))
                // One loop draws the help lines in list order, each at 13sp, 85% opacity and 6dp
                // bottom padding, so adding a string here is enough to show another line.
                listOf(
                    "🟢  Green = Normal  ·  🟡 Yellow = Reduced  ·  🔴 Red = Suspended",
                    "📍  You must be near the ferry terminal to submit a status report.",
                    "⏱️  Status shown is based on community reports from the last 2 hours."
                ).forEach { line ->
                    Text(
                        line,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                }
                // Together with the last line's 6dp bottom padding, this gives a 10dp gap above
                // the button, the same as the gap under the title.
                Spacer(Modifier.height(4.dp))
                // Dismissal goes to DismissOnboardingAction with the same context, key and state
                // this card was built with.
                Button(
                    onClick = DismissOnboardingAction(
                        context = context,
                        onboardingKey = onboardingKey,
                        showOnboarding = showOnboarding,
                    ),
                    modifier = Modifier.align(Alignment.End),
                    shape = RoundedCornerShape(20.dp)
                ) { Text("Got it", fontWeight = FontWeight.SemiBold) }
            }
        }
    }

}
