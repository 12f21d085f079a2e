/*
 * Renders a heading above a horizontally scrolling row of promotion cards taken from observed
 * state. Each card's action is a copy-code handler built from the shared context, coroutine scope
 * and snackbar host.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FeaturedOffersSection(
    activePromotions: State<List<Promotion>>,
    context: Context,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    Column(
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "🎁 Featured Local Offers",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each card uses fillParentMaxWidth, so one card fills the row's visible width and the
        // others are reached by scrolling.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Reading the State here subscribes the section, so the row is rebuilt when the list
            // changes. An empty list leaves only the heading and spacer, and each card gets its
            // own CopyCodeHandler.
            items(activePromotions.value) { promo ->
                PromotionCard(
                    promo = promo,
                    modifier = Modifier.fillParentMaxWidth(),
                    onPromoAction = CopyCodeHandler(context, coroutineScope, snackbarHostState)
                )
            }
        }
    }
}
