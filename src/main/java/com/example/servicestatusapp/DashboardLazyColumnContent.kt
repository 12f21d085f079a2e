/*
 * Builds the dashboard's lazy list as a function object applied to a LazyListScope. Items are
 * added in a fixed order: pinned favorites when any exist, the promotions carousel when any are
 * active, the nearby header, then either an empty placeholder or one row per processed service,
 * and finally the footer notice. The State values are read when the function runs or inside item
 * lambdas, so the rows reflect the current favorites, statuses and simulated location.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class DashboardLazyColumnContent(
    private val processedServices: List<Service>,
    private val favorites: State<Set<String>>,
    private val services: State<List<Service>>,
    private val serviceStatuses: State<Map<String, ServiceStatusConsensus>>,
    private val viewModel: StatusViewModel,
    private val onNavigateToReport: () -> Unit,
    private val activePromotions: State<List<Promotion>>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val simulatedLocation: State<ActiveLocation>,
    private val serviceToRename: MutableState<Service?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        if (favorites.value.isNotEmpty()) {
            lazyColumn.item { PinnedFavoritesItem(favorites, services, serviceStatuses, viewModel, onNavigateToReport) }
        }

        // Promotions carousel, only when there are active promotions
        if (activePromotions.value.isNotEmpty()) {
            lazyColumn.item { FeaturedOffersSection(activePromotions, context, coroutineScope, snackbarHostState) }
        }

        // Simulated location
        lazyColumn.item { NearbyHeaderText(simulatedLocation) }

        // Services list
        if (processedServices.isEmpty()) {
            lazyColumn.item { emptyServicesPlaceholder() }
        } else {
            // With key set to null, Compose identifies these rows by their index, not by service
            // id.
            lazyColumn.items(
                count = processedServices.size,
                key = null,
                contentType = { null }
            ) { index: Int ->
                val service = processedServices[index]
                val consensus = serviceStatuses.value[service.id]
                val location = simulatedLocation.value
                // A service missing from serviceStatuses falls back to a NORMAL consensus with
                // null and false fields. The distance is recomputed from the simulated location's
                // lat and lng each time the row composes.
                ServiceDirectoryItem(service, consensus ?: ServiceStatusConsensus(FerryStatus.NORMAL, null, false), calculateDistanceMeters(service, location.lat, location.lng), favorites.value.contains(service.id), ToggleFavoriteAction(viewModel, service), NavigateToReportAction(viewModel, service, onNavigateToReport), EditServiceAction(service, serviceToRename, coroutineScope, snackbarHostState))
            }
        }

        // Footer notice
        lazyColumn.item { footerNotice() }
    }
}
