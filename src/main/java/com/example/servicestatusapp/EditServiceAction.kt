/*
 * Returns a click handler that checks the current Firebase user against the service's creator,
 * then either stores the service in the shared rename state or reports the refusal in a snackbar.
 */
package com.example.servicestatusapp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun EditServiceAction(
    service: Service,
    serviceToRename: MutableState<Service?>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
): () -> Unit = {
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    // Only the signed-in creator of a service may rename it
    if (currentUserId != null && service.creatorId == currentUserId) {
        serviceToRename.value = service
    } else {
        // showSnackbar suspends, so it must run inside a launched coroutine.
        coroutineScope.launch {
            snackbarHostState.showSnackbar("Only services you added can be edited.")
        }
    }
}
