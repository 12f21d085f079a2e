/*
 * Renders a titled horizontal row of cards for the favorite service ids, reading the current
 * favorites, services and statuses states during composition. Each id is matched to its service by
 * a linear search. Each card gets that service's consensus status plus navigate and
 * toggle-favorite actions bound to the view model and service.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.PinnedFavoritesItem(
    favorites: State<Set<String>>,
    services: State<List<Service>>,
    serviceStatuses: State<Map<String, ServiceStatusConsensus>>,
    viewModel: StatusViewModel,
    onNavigateToReport: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("★ Pinned Favorites", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The set is copied to a list because items takes a list; card order follows the set's
            // iteration order.
            val favoriteIds = favorites.value.toList()
            items(favoriteIds) { id ->
                // Favorites without a matching service are skipped
                val service = services.value.find { it.id == id }
                if (service != null) {
                    // A service with no entry in the status map still gets a card, using a default
                    // consensus of NORMAL rather than being skipped.
                    val consensus = serviceStatuses.value[service.id] ?: ServiceStatusConsensus(FerryStatus.NORMAL, null, false)
                    FavoriteCard(service, consensus, NavigateToReportAction(viewModel, service, onNavigateToReport), ToggleFavoriteAction(viewModel, service))
                }
            }
        }
    }
}
