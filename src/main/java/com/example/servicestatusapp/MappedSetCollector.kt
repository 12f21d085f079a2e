/*
 * Converts each emitted list into a set, dropping duplicates, and forwards it downstream.
 */
package com.example.servicestatusapp

import kotlinx.coroutines.flow.FlowCollector

internal class MappedSetCollector<T>(
        private val downstream: FlowCollector<Set<T>>
    ) : FlowCollector<List<T>> {
        override suspend fun emit(value: List<T>) {
            downstream.emit(value.toSet())
        }
    }
