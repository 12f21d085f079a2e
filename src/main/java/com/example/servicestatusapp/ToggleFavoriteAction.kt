/*
 * Returns a handler that toggles this service's favorite state on the view model by id.
 */
package com.example.servicestatusapp

internal fun ToggleFavoriteAction(
    viewModel: StatusViewModel,
    service: Service
): () -> Unit = { viewModel.toggleFavorite(service.id) }
