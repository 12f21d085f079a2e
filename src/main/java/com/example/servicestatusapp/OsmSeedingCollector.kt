/*
 * Passes each non-null coordinate pair, first then second, to the model's OSM auto-seeding check;
 * null emissions are skipped.
 */
package com.example.servicestatusapp

import kotlinx.coroutines.flow.FlowCollector

internal class OsmSeedingCollector(
        private val model: StatusViewModel
    ) : FlowCollector<Pair<Double, Double>?> {
        override suspend fun emit(value: Pair<Double, Double>?) {
            if (value != null) {
                model.checkAndTriggerOsmAutoSeeding(value.first, value.second)
            }
        }
    }
