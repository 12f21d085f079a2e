/*
 * Maps each service id to the consensus computed for it from the full report list.
 */
package com.example.servicestatusapp

internal fun StatusViewModel.buildConsensusMap(
        services: List<Service>,
        reports: List<StatusReport>
    ): Map<String, ServiceStatusConsensus> {
        return services.associate { service -> service.id to calculateConsensusForService(service.id, reports) }
    }
