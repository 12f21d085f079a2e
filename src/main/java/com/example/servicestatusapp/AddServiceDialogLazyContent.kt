/*
 * Builds the body of a lazy list for picking a stop from two lists: nearby stops, each paired with
 * a distance that the card divides by 1000 to show kilometres, and OpenStreetMap search results,
 * each a name with latitude and longitude. The class is itself a function of LazyListScope, so it
 * can be handed over as list content. For each non-empty list it emits a header and one clickable
 * card per entry, and it shows a hint text when both lists are empty and no search runs. A tap
 * writes the stop into terminal A or B through shared MutableState holders, chosen by
 * selectingTerminalIndex, and then clears that index.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The state holders are shared with the caller, so values written on a tap are seen wherever the
 * caller reads them.
 */
internal class AddServiceDialogLazyContent(
    private val stopsWithin5Km: List<Pair<Triple<String, Double, Double>, Float>>,
    private val osmSearchResults: List<Triple<String, Double, Double>>,
    private val isOsmSearching: Boolean,
    private val selectingTerminalIndex: MutableState<Int?>,
    private val terminalAName: MutableState<String>,
    private val terminalALat: MutableState<Double>,
    private val terminalALng: MutableState<Double>,
    private val terminalBName: MutableState<String>,
    private val terminalBLat: MutableState<Double>,
    private val terminalBLng: MutableState<Double>,
    private val searchStopQuery: MutableState<String>,
) : (LazyListScope) -> Unit {
    /**
     * Satisfies the function type by running the extension form below with scope as its receiver.
     */
    override fun invoke(scope: LazyListScope) {
        scope.invoke()
    }

    /**
     * Both invoke functions compile to the same JVM signature invoke(LazyListScope), so this one
     * needs its own JVM name to avoid a clash.
     */
    @JvmName("invokeContent")
    operator fun LazyListScope.invoke() {
        if (stopsWithin5Km.isNotEmpty()) {
            item {
                stopsHeader()
            }
            // Each click lambda is remembered per stopData, so it is not rebuilt on every
            // recomposition. It captures the state holders rather than their values, so the
            // terminal index read is the one current at tap time.
            items(
                stopsWithin5Km
            ) { (stopData, distance) ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(stopData) { { onStopSelected(stopData, selectingTerminalIndex, terminalAName, terminalALat, terminalALng, terminalBName, terminalBLat, terminalBLng) } }
                        ),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                ) {
                    stopCardContent(distance, stopData)
                }
            }
        }

        if (osmSearchResults.isNotEmpty()) {
            item {
                osmResultsHeader()
            }
            // The test tag embeds the result name, so tests can find a card by name; results with
            // the same name share a tag.
            items(
                osmSearchResults
            ) { osmStop ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("osm_result_${osmStop.first}")
                        .clickable(
                            onClick = remember(osmStop) { { onOsmResultSelected(osmStop, selectingTerminalIndex, terminalAName, terminalALat, terminalALng, terminalBName, terminalBLat, terminalBLng) } }
                        ),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                    )
                ) {
                    osmResultCardContent(osmStop)
                }
            }
        }

        // With both lists empty, the prompt shows only when no search is running, so a search
        // still in progress leaves the list blank.
        if (stopsWithin5Km.isEmpty() && osmSearchResults.isEmpty() && !isOsmSearching) {
            item {
                searchStopPrompt(searchStopQuery)
            }
        }
    }
}

@Composable
private fun stopsHeader() {
    Text("Stops within 5 km", fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

@Composable
private fun stopCardContent(distance: Float, stopData: Triple<String, Double, Double>) {
    Column(Modifier.padding(10.dp)) {
        Text(stopData.first, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // Dividing by 1000 turns metres into kilometres: 2345f gives 2.345, shown as "2.3 km
        // away".
        Text("%.1f km away".format(distance / 1000), fontSize = 11.sp)
    }
}

@Composable
private fun osmResultsHeader() {
    Text("OpenStreetMap results", fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

@Composable
private fun osmResultCardContent(osmStop: Triple<String, Double, Double>) {
    Column(Modifier.padding(10.dp)) {
        Text(osmStop.first, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // Coordinates are shown to four decimals, so 51.123456 and -0.127758 show as "51.1235,
        // -0.1278".
        Text("%.4f, %.4f".format(osmStop.second, osmStop.third), fontSize = 11.sp)
    }
}

@Composable
private fun searchStopPrompt(searchStopQuery: MutableState<String>) {
    // A blank query, including one of only spaces, gives the generic hint; otherwise the hint
    // quotes the query back.
    val query = searchStopQuery.value
    Text(
        if (query.isBlank()) "No known stops nearby. Type a stop name and search OpenStreetMap, or add a custom stop."
        else "Tap Search to look up \"$query\" on OpenStreetMap, or add it as a custom stop.",
        fontSize = 12.sp
    )
}

/** Puts the chosen stop into terminal A when A is being picked, else into B, and ends the pick. */
private fun onStopSelected(
    stop: Triple<String, Double, Double>,
    selectingTerminalIndex: MutableState<Int?>,
    terminalAName: MutableState<String>,
    terminalALat: MutableState<Double>,
    terminalALng: MutableState<Double>,
    terminalBName: MutableState<String>,
    terminalBLat: MutableState<Double>,
    terminalBLng: MutableState<Double>
) {
    // Index 1 picks terminal A; any other value, null included, writes terminal B.
    if (selectingTerminalIndex.value == 1) {
        terminalAName.value = stop.first
        terminalALat.value = stop.second
        terminalALng.value = stop.third
    } else {
        terminalBName.value = stop.first
        terminalBLat.value = stop.second
        terminalBLng.value = stop.third
    }
    // The index is cleared after every selection, so a later tap writes B unless the index is set
    // to 1 again.
    selectingTerminalIndex.value = null
}

/** A search result is picked like a nearby stop. */
private val onOsmResultSelected = ::onStopSelected
