/*
 * Publishes each consensus map to the model's service statuses and sends local notifications for
 * favorite services whose status changed. The previous map is kept per instance, so the first
 * emission only sets a baseline and notifies nothing.
 */
package com.example.servicestatusapp

import kotlinx.coroutines.flow.FlowCollector

internal class ServiceStatusNotifier(
        private val model: StatusViewModel
    ) : FlowCollector<Map<String, ServiceStatusConsensus>> {
        private var previousStatuses: Map<String, ServiceStatusConsensus>? = null

        override suspend fun emit(value: Map<String, ServiceStatusConsensus>) {
            model._serviceStatuses.value = value
            val previous = previousStatuses
            if (previous != null) {
                for ((id, status) in value) {
                    // A service notifies only if it is in both maps, is a favorite, and is still
                    // in the model's service list.
                    val oldStatus = previous[id]
                    // Only notify about status changes of favorite services
                    if (oldStatus != null && status.status != oldStatus.status && model.favorites.value.contains(id)) {
                        val service = model.services.value.find { it.id == id }
                        if (service != null) {
                            model.sendLocalStatusNotification(service, oldStatus.status, status.status)
                        }
                    }
                }
            }
            // Saved after the loop so the next emission compares against this map.
            previousStatuses = value
        }
    }
