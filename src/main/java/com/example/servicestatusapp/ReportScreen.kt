/*
 * Report form for the route the view model has selected. It shows the route and its current
 * consensus, checks that the user is near the route, and lets them pick a status, add a comment
 * and submit. Entering the screen clears the last submission and restarts the location check.
 * After a submission the confirmation shows for a moment before onBack is called. With no selected
 * route the screen draws nothing and goes back, and recent reports for the route are listed below
 * the form.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportScreen(viewModel: StatusViewModel, snackbarHostState: SnackbarHostState, onBack: () -> Unit) {
    val context = LocalContext.current
    val service = viewModel.selectedService.collectAsState().value
    val serviceStatuses by viewModel.serviceStatuses.collectAsState()
    val isWithinGeofence by viewModel.isWithinGeofence.collectAsState()
    val locationErrorMessage by viewModel.locationErrorMessage.collectAsState()
    val rateLimitMessage by viewModel.rateLimitMessage.collectAsState()
    val reports by viewModel.reports.collectAsState()
    val reportSubmitted = viewModel.reportSubmitted.collectAsState()
    val selectedStatus = remember { mutableStateOf(FerryStatus.NORMAL) }
    val commentText = remember { mutableStateOf("") }

    // Runs on entry and whenever the selected route changes. The submitted flag and the geofence
    // state are reset before the new check starts. Clearing here also covers a submission whose
    // 800 ms wait was cancelled because the screen was left early.
    LaunchedEffect(service) {
        viewModel.clearReportSubmitted()
        viewModel.resetGeofenceCheck()
        viewModel.checkLocationAndVerifyGeofence(context)
    }
    // After a submission the button reads "Submitted!" for a moment, then the dashboard returns.
    LaunchedEffect(reportSubmitted.value) {
        if (reportSubmitted.value) {
            delay(800)
            // Clearing first restarts this effect with false, which does nothing, so onBack is
            // called only once.
            viewModel.clearReportSubmitted()
            onBack()
        }
    }
    // The effects above are declared before this return, so they still run. onBack is called from
    // an effect, after composition, not during it.
    if (service == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // A route with no consensus entry shows the NORMAL status.
    val consensus = serviceStatuses[service.id] ?: ServiceStatusConsensus(FerryStatus.NORMAL, null, false)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Report Status") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(service.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${service.type} · ${service.terminalAName} ⇄ ${service.terminalBName}", fontSize = 13.sp)
            Text("Current status: ${consensus.status.displayName}", color = statusColor(consensus.status), fontWeight = FontWeight.SemiBold)
            // null means the check has not finished and true means the user is near the route.
            // false means the check failed, shown with the view model's message or a generic one.
            when (isWithinGeofence) {
                null -> Text("Checking your location…")
                true -> Text("✓ Location verified: you are near this route.", color = statusColor(FerryStatus.NORMAL))
                false -> Text(locationErrorMessage ?: "Location check failed.", color = MaterialTheme.colorScheme.error)
            }
            // One row per status, in declaration order. The row handles the tap, so the
            // RadioButton's onClick is null.
            FerryStatus.values().forEach { status ->
                Row(
                    Modifier.fillMaxWidth().selectable(selectedStatus.value == status) { selectedStatus.value = status },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = selectedStatus.value == status, onClick = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(status.displayName, fontWeight = FontWeight.SemiBold)
                        Text(status.description, fontSize = 12.sp)
                    }
                }
            }
            OutlinedTextField(
                value = commentText.value,
                onValueChange = { commentText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Comment (optional)") }
            )
            // Submitting needs a confirmed location and is blocked once a report is submitted, so
            // a second tap during the 800 ms wait cannot send twice.
            val canSubmit = isWithinGeofence == true && !reportSubmitted.value
            Button(
                onClick = SubmitButtonClick(canSubmit, viewModel, selectedStatus, commentText),
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth()
            ) { SubmitButtonText(reportSubmitted) }
            rateLimitMessage?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
            Text("Recent reports", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            // Shows the first ten reports for this route, in the order the view model's list holds
            // them.
            val recent = reports.filter { it.serviceId == service.id }.take(10)
            if (recent.isEmpty()) Text("No reports yet.", fontSize = 13.sp)
            recent.forEach { report ->
                val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(report.timestamp))
                // A null comment adds nothing, but an empty comment still adds the quotes.
                Text("$time · ${report.status.displayName}${report.comment?.let { " · \"$it\"" } ?: ""}", fontSize = 13.sp)
            }
        }
    }
}
