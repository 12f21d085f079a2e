/*
 * Suspends until SnackbarHostState dismisses the snackbar, so callers need a coroutine.
 */
package com.example.servicestatusapp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    snackbarHostState.showSnackbar(msg)
}
