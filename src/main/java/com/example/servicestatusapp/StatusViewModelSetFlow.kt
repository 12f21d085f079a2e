package com.example.servicestatusapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream list to a set of strings via MappedSetCollector
internal class StatusViewModelSetFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Cold flow: every collect call subscribes to upstream anew, wrapping that call's
        // collector.
        upstream.collect(MappedSetCollector(collector))
    }
}
