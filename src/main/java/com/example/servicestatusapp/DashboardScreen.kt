/*
 * Main dashboard. It collects the view model's flows and keeps the open/closed flags for its menu
 * and dialogs. Inside a Scaffold with a top-bar menu and an add button, it lays out an offline
 * banner, the maintenance and onboarding notices, the search field, the location picker and the
 * route list. Routes arrive already searched through filteredServices and are ordered again for
 * the current simulated location before the list content receives them. Each dialog is drawn after
 * the Scaffold only while its flag, or serviceToRename, is set, and closing a dialog means
 * clearing that same state.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Preference key for the onboarding flag. It is read here and also passed to the onboarding card.
 */
private const val ONBOARDING_KEY = "onboarding_dismissed"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DashboardScreen(viewModel: StatusViewModel, snackbarHostState: SnackbarHostState, onNavigateToReport: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Flows read with by are used directly. The others stay as State objects, so the list content
    // and the notices read .value themselves when they compose.
    val services = viewModel.services.collectAsState()
    val filteredServices by viewModel.filteredServices.collectAsState()
    val favorites = viewModel.favorites.collectAsState()
    val serviceStatuses = viewModel.serviceStatuses.collectAsState()
    val activePromotions = viewModel.activePromotions.collectAsState()
    val simulatedLocation = viewModel.simulatedLocation.collectAsState()
    val maintenanceMessage = viewModel.maintenanceMessage.collectAsState()
    val isOffline by viewModel.isOffline.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    // A non-null route opens the rename dialog for that route; null means the dialog is closed.
    // This and the flags below use remember, not rememberSaveable, so any open dialog is closed
    // after the activity is recreated.
    val serviceToRename = remember { mutableStateOf<Service?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val showFaqDialog = remember { mutableStateOf(false) }
    val showDisclaimerDialog = remember { mutableStateOf(false) }
    val showBugReportDialog = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    // This is read once, on first composition. With no stored flag the default of false makes the
    // onboarding card show.
    val showOnboarding = remember {
        mutableStateOf(!context.getSharedPreferences("commuter_hub_prefs", Context.MODE_PRIVATE).getBoolean(ONBOARDING_KEY, false))
    }
    val location = simulatedLocation.value
    // The view model has already applied the search; this only orders the routes.
    val processedServices by produceState(filteredServices, filteredServices, location) {
        value = viewModel.filterServices(filteredServices, location, "")
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Commuter Hub") }, actions = {
                IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, "Menu") }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    // Each entry pairs a label with a no-argument action. The menu flag is cleared
                    // before the action runs.
                    listOf(
                        "Share App" to ShareAppAction(context),
                        "Visit Website" to OpenWebsiteAction(context),
                        "FAQ" to ShowFaqAction(showFaqDialog),
                        "Disclaimer" to ShowDisclaimerAction(showDisclaimerDialog),
                        "Report a Bug" to { showBugReportDialog.value = true },
                        "Simulate Alert" to viewModel::simulateAlert
                    ).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { showMenu.value = false; action() })
                    }
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) { Icon(Icons.Default.Add, "Add route") }
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            // The banner is shown only while the view model's isOffline flow is true.
            if (isOffline) {
                Text(
                    "You are offline. Showing the last known statuses.",
                    Modifier.fillMaxWidth().background(Color(0xFF424242)).padding(8.dp),
                    color = Color.White
                )
            }
            // Visible while the message has non-whitespace text. The notice receives the State
            // itself, not the string.
            AnimatedVisibility(visible = maintenanceMessage.value.isNotBlank()) { MaintenanceNotice(maintenanceMessage) }
            // The returned card content is invoked with this AnimatedVisibilityScope as its
            // receiver, and it is given the preference key and the flag state.
            AnimatedVisibility(visible = showOnboarding.value) { AnimatedOnboardingCard(context, ONBOARDING_KEY, showOnboarding)(this) }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = SearchQueryChanged(viewModel),
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = { Text("Search by route, type or terminal") },
                singleLine = true
            )
            // LocationPanel gets the full route list, not the searched one, so any known terminal
            // can be picked whatever the query is.
            LocationPanel(viewModel, services.value, location)
            // weight(1f) gives the list all the height left below the fields above, so the list
            // scrolls while those fields stay in place.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = DashboardLazyColumnContent(
                    processedServices, favorites, services, serviceStatuses, viewModel, onNavigateToReport, activePromotions,
                    context, coroutineScope, snackbarHostState, simulatedLocation, serviceToRename
                )
            )
        }
    }

    // Each dialog opens in its own window, so only its flag decides whether it shows, whatever its
    // place in this function.
    if (showAddDialog.value) AddServiceDialog(viewModel) { showAddDialog.value = false }
    serviceToRename.value?.let { service ->
        RenameServiceDialog(
            service,
            onDismiss = { serviceToRename.value = null },
            onRename = { newName ->
                if (newName.isNotEmpty()) {
                    // An empty name returns without closing the dialog; a non-empty name renames
                    // the route and closes it.
                    viewModel.renameService(service.id, newName)
                    serviceToRename.value = null
                }
            },
            onDelete = {
                viewModel.deleteService(service.id)
                serviceToRename.value = null
            }
        )
    }
    if (showBugReportDialog.value) BugReportDialog(viewModel) { showBugReportDialog.value = false }
    // Both info dialogs use one composable, and each clears its own flag when closed.
    if (showFaqDialog.value) InfoDialog("Frequently Asked Questions", FAQ_TEXT, showFaqDialog)
    if (showDisclaimerDialog.value) InfoDialog("Disclaimer", DISCLAIMER_TEXT, showDisclaimerDialog)
}

/** Picks the simulated location: none, the out-of-range preset, or any known terminal. */
@Composable
private fun LocationPanel(viewModel: StatusViewModel, services: List<Service>, location: ActiveLocation) {
    // This state is local to the panel. The chosen location itself is handed to the view model
    // through onSelect.
    val isExpanded = remember { mutableStateOf(false) }
    val onSelect = ActiveLocationSetter(viewModel)
    OutlinedButton(onClick = LocationPanelToggle(isExpanded), modifier = Modifier.fillMaxWidth()) {
        Text("📍 Location: ${location.displayName}")
    }
    if (isExpanded.value) {
        // Each route adds both of its terminals. distinctBy keeps the first occurrence of each
        // name, so two terminals that share a name but sit at different coordinates show once,
        // with the first route's coordinates.
        val terminals = services.flatMap {
            listOf(
                ActiveLocation.DynamicTerminal(it.terminalAName, it.terminalALat, it.terminalALng),
                ActiveLocation.DynamicTerminal(it.terminalBName, it.terminalBLat, it.terminalBLng)
            )
        }.distinctBy { it.name }
        // The list is capped at 220 dp and scrolls, so a long terminal list cannot push the route
        // list off the screen.
        Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
            TextButton(onClick = LocationDisabledSelect(onSelect, isExpanded)) { Text(ActiveLocation.Disabled.displayName) }
            // Options appear in this order: Disabled, the out-of-range preset, then the terminals
            // in route order.
            val preset = ActiveLocation.DebugPreset(SimulatedLocation.OUT_OF_RANGE)
            // Sets the location first, then collapses the panel.
            TextButton(onClick = { onSelect(preset); isExpanded.value = false }) { Text(preset.displayName) }
            terminals.forEach { terminal ->
                TextButton(onClick = LocationTerminalSelect(onSelect, terminal, isExpanded)) { TerminalNameText(terminal)() }
            }
        }
    }
}

/**
 * The first category is the initial selection in BugReportDialog.
 */
private val BUG_CATEGORIES = listOf("Wrong status", "Location check", "Notifications", "App crash", "Other")

@Composable
private fun BugReportDialog(viewModel: StatusViewModel, onDismiss: () -> Unit) {
    // This state lives inside the dialog, so a reopened dialog starts from the first category and
    // an empty description.
    val isDropdownExpanded = remember { mutableStateOf(false) }
    val selectedCategory = remember { mutableStateOf(BUG_CATEGORIES.first()) }
    val descriptionText = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report a Bug") },
        text = {
            Column {
                // The Box anchors the dropdown to the category button.
                Box {
                    OutlinedButton(onClick = BugReportDropdownOpener(isDropdownExpanded)) { Text("Category: ${selectedCategory.value}") }
                    DropdownMenu(expanded = isDropdownExpanded.value, onDismissRequest = { isDropdownExpanded.value = false }) {
                        BUG_CATEGORIES.forEach { category ->
                            DropdownMenuItem(text = { Text(category) }, onClick = {
                                selectedCategory.value = category
                                isDropdownExpanded.value = false
                            })
                        }
                    }
                }
                OutlinedTextField(
                    value = descriptionText.value,
                    onValueChange = { descriptionText.value = it },
                    label = { Text("Describe the problem (10+ characters)") },
                    minLines = 3
                )
            }
        },
        confirmButton = { TextButton(onClick = BugReportSubmitAction(viewModel, onDismiss, descriptionText, selectedCategory)) { Text("Submit") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun InfoDialog(title: String, text: String, visible: MutableState<Boolean>) {
    // Tapping outside the dialog and pressing Close both clear the same flag.
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(title) },
        text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = { visible.value = false }) { Text("Close") } }
    )
}

/**
 * Raw string: line breaks are kept as written, and no trimIndent is applied, so continuation lines
 * start at column 0 to avoid leading spaces. The figures in it are text only; nothing in this file
 * enforces them.
 */
private const val FAQ_TEXT = """How is a route's status decided?
The status most reported by commuters in the last 2 hours wins. With no recent report, the last known status is shown.

Why can't I submit a report?
You must be within 500 m of one of the route's terminals, and each route takes one report from you every 15 minutes.

How do alerts work?
Pin a route with the star. When its status changes, you get a notification.

Can I add my own route?
Yes: tap + and pick two stops, nearby, from an OpenStreetMap search or as a custom stop. Only you can rename or delete it."""

/**
 * Same raw-string layout as FAQ_TEXT, with a blank line between its two paragraphs.
 */
private const val DISCLAIMER_TEXT = """Commuter Hub shows what commuters report, not announcements from the ferry, metro or bus operators. A status may be wrong or out of date: check with the operator before you travel.

Local offers come from third-party businesses; Commuter Hub does not vouch for them."""
