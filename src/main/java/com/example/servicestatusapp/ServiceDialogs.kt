/*
 * Dialogs for adding a route and for renaming or deleting one. AddServiceDialog keeps every field
 * of the new route in its own state: a name, a type, and for each terminal a name and coordinates.
 * A terminal is filled while the chooser for A or B is open, from a nearby known stop, an
 * OpenStreetMap result or a custom stop. The nearby list and the custom stop both centre on the
 * effective location, or on a fixed default when no location is known. RenameServiceDialog
 * switches on one flag between an edit form and a delete confirmation, and passes the result back
 * through its callbacks.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The centre that searchStopsOnOsm also falls back to when no location is known. */
private const val DEFAULT_LAT = 9.9790
private const val DEFAULT_LNG = 76.2750

/**
 * Adds a route between two stops: known terminals within 5 km of the effective location
 * (simulated if active, else the device's), OpenStreetMap search results, or a custom stop
 * named by the user at the effective location.
 */
@Composable
internal fun AddServiceDialog(viewModel: StatusViewModel, onDismiss: () -> Unit) {
    val services by viewModel.services.collectAsState()
    val activeLocation by viewModel.simulatedLocation.collectAsState()
    val deviceLocation by viewModel.deviceLocation.collectAsState()
    val osmSearchResults by viewModel.osmSearchResults.collectAsState()
    val isOsmSearching by viewModel.isOsmSearching.collectAsState()
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("Ferry") }
    val terminalAName = remember { mutableStateOf("") }
    // Coordinates start at 0.0. Whether a terminal has been chosen is judged by its name being
    // non-empty, not by these values.
    val terminalALat = remember { mutableStateOf(0.0) }
    val terminalALng = remember { mutableStateOf(0.0) }
    val terminalBName = remember { mutableStateOf("") }
    val terminalBLat = remember { mutableStateOf(0.0) }
    val terminalBLng = remember { mutableStateOf(0.0) }
    // null hides the stop chooser. 1 means terminal A, and any other value means terminal B.
    val selectingTerminalIndex = remember { mutableStateOf<Int?>(null) }
    val searchStopQuery = remember { mutableStateOf("") }
    val showCustomNameInput = remember { mutableStateOf(false) }
    val customStopName = remember { mutableStateOf("") }
    val customLat = remember { mutableStateOf(0.0) }
    val customLng = remember { mutableStateOf(0.0) }

    // Recomputed on every recomposition from the device location and the simulated location.
    val effective = viewModel.resolveSeedingLatLng(deviceLocation, activeLocation)
    val centerLat = effective?.first ?: DEFAULT_LAT
    val centerLng = effective?.second ?: DEFAULT_LNG
    // Lists each known terminal once by name (the first route wins), with its distance from the
    // centre. Stops within 5,000 m are kept, sorted nearest first. Example: stops at 5,000 m and
    // 3,200 m are both kept, 3,200 first, while one at 5,001 m is dropped.
    val stopsWithin5Km = services
        .flatMap { listOf(Triple(it.terminalAName, it.terminalALat, it.terminalALng), Triple(it.terminalBName, it.terminalBLat, it.terminalBLng)) }
        .distinctBy { it.first }
        .map { stop ->
            val results = FloatArray(1)
            android.location.Location.distanceBetween(centerLat, centerLng, stop.second, stop.third, results)
            stop to results[0]
        }
        .filter { it.second <= 5_000f }
        .sortedBy { it.second }

    // The Add Route button is enabled only with a non-blank name and both terminal names set. The
    // name is trimmed before addMockService is called, and the dialog then closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a Route") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Route name") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly one type is selected at a time; Ferry is the default.
                    listOf("Ferry", "Metro", "Bus").forEach { option ->
                        FilterChip(selected = type.value == option, onClick = { type.value = option }, label = { Text(option) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Card(Modifier.weight(1f)) { TerminalAStopContent(terminalAName, selectingTerminalIndex) }
                    // B's content is built as a value and invoked with the card's ColumnScope as
                    // its receiver.
                    Card(Modifier.weight(1f)) { TerminalBStopContent(terminalBName, terminalBLat, terminalBLng, selectingTerminalIndex)(this) }
                }
                // Read once into a local, so the smart cast to non-null holds inside the branch.
                val selecting = selectingTerminalIndex.value
                if (selecting != null) {
                    // Example: index 1 gives "Choose terminal A", and index 2 gives "Choose
                    // terminal B".
                    Text("Choose terminal ${if (selecting == 1) "A" else "B"}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    OutlinedTextField(
                        searchStopQuery.value,
                        SearchQueryChanged(searchStopQuery),
                        label = { Text("Stop name") },
                        singleLine = true,
                        trailingIcon = { SearchClearIcon(searchStopQuery)() }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The search receives the effective coordinates as they are, possibly
                        // null, not the defaulted centre.
                        Button(onClick = SearchOsmClick({ viewModel.searchStopsOnOsm(it, effective?.first, effective?.second) }, searchStopQuery)) {
                            SearchButtonContent(isOsmSearching)(this)
                        }
                        // The centre is copied at the moment of the tap, so the custom stop keeps
                        // that position even if the location changes while its name is being
                        // typed.
                        TextButton(onClick = {
                            customLat.value = centerLat
                            customLng.value = centerLng
                            showCustomNameInput.value = true
                        }) { Text("Custom stop") }
                    }
                    if (showCustomNameInput.value) {
                        OutlinedTextField(customStopName.value, CustomStopNameChanged(customStopName), label = { Text("Custom stop name") }, singleLine = true)
                        Row {
                            TextButton(onClick = HideCustomNameInput(showCustomNameInput)) { Text("Back") }
                            // The confirm handler receives the state holders for both terminals,
                            // the custom name and coordinates, the chooser index and the
                            // custom-input flag.
                            TextButton(onClick = ConfirmCustomStop(
                                customStopName, selectingTerminalIndex, terminalAName, customLat, terminalALat, customLng, terminalALng,
                                terminalBName, terminalBLat, terminalBLng, showCustomNameInput
                            )) { Text("Use this stop") }
                        }
                    }
                    // Capped at 220 dp, so nearby stops and search results scroll inside the
                    // dialog.
                    LazyColumn(
                        Modifier.heightIn(max = 220.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        content = AddServiceDialogLazyContent(
                            stopsWithin5Km, osmSearchResults, isOsmSearching, selectingTerminalIndex, terminalAName, terminalALat, terminalALng,
                            terminalBName, terminalBLat, terminalBLng, searchStopQuery
                        )
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank() && terminalAName.value.isNotEmpty() && terminalBName.value.isNotEmpty(),
                onClick = {
                    viewModel.addMockService(
                        name.value.trim(), type.value, terminalAName.value, terminalALat.value, terminalALng.value,
                        terminalBName.value, terminalBLat.value, terminalBLng.value
                    )
                    onDismiss()
                }
            ) { Text("Add Route") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Terminal A's card body, as TerminalBStopContent is B's. */
@Composable
private fun TerminalAStopContent(terminalAName: MutableState<String>, selectingTerminalIndex: MutableState<Int?>) {
    Column(Modifier.padding(10.dp)) {
        Text("Terminal A Stop", fontWeight = FontWeight.Bold, fontSize = 12.sp)
        if (terminalAName.value.isNotEmpty()) Text("📍 ${terminalAName.value}", fontSize = 11.sp)
        else Text("No stop selected", color = Color.Gray, fontSize = 11.sp)
        // Setting the index to 1 marks terminal A as the one being chosen, which opens the chooser
        // in AddServiceDialog.
        Button(onClick = { selectingTerminalIndex.value = 1 }) { Text("Select A") }
    }
}

/** Renames a route its creator added, or deletes it after a second confirmation. */
@Composable
internal fun RenameServiceDialog(service: Service, onDismiss: () -> Unit, onRename: (String) -> Unit, onDelete: () -> Unit) {
    // Starts from the route's current name and is remembered without a key.
    val newName = remember { mutableStateOf(service.name) }
    // false shows the edit form. true swaps the title, body and confirm button for the delete
    // confirmation.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = RenameDismissAction(onDismiss, showDeleteConfirm),
        title = { Text(if (showDeleteConfirm.value) "Delete Route?" else "Edit Route") },
        text = {
            if (showDeleteConfirm.value) {
                // This is only the body text. The deletion itself is whatever onDelete does.
                Text("'${service.name}' will be removed for everyone.")
            } else {
                Column {
                    OutlinedTextField(newName.value, RenameNewNameChange(newName), label = { Text("New name") }, singleLine = true)
                    TextButton(onClick = ShowDeleteConfirmAction(showDeleteConfirm)) { Text("Delete this route", color = Color(0xFFC62828)) }
                }
            }
        },
        confirmButton = {
            if (showDeleteConfirm.value) TextButton(onClick = onDelete) { Text("Delete") }
            else TextButton(onClick = RenameConfirmAction(onRename, newName)) { Text("Rename") }
        },
        dismissButton = {
            TextButton(onClick = RenameDismissAction(onDismiss, showDeleteConfirm)) { with(RenameCancelButtonLabel(showDeleteConfirm)) { invoke() } }
        }
    )
}
