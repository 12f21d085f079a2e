/*
 * Sorts services by nearest terminal when an active location has coordinates, otherwise by name,
 * then narrows them by the query.
 */
package com.example.servicestatusapp

internal suspend fun StatusViewModel.filterServices(
        services: List<Service>,
        activeLocation: ActiveLocation,
        query: String
    ): List<Service> {
        var sorted = if (activeLocation.isActive && activeLocation.lat != null && activeLocation.lng != null) {
            services.sortedWith(DistanceToTerminalComparator(activeLocation))
        } else {
            services.sortedWith(ServiceNameComparator())
        }

        // A blank query keeps every service, and filtering keeps the sorted order.
        if (query.isNotBlank()) {
            sorted = sorted.filter { it.name.contains(query, ignoreCase = true) }
        }

        return sorted
    }
