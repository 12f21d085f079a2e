/*
 * The single activity. On every creation it asks the view model to sync push subscriptions and
 * fetch the device location, then requests any location or notification permission not yet
 * granted, and sets CommuterHubApp as the content. CommuterHubApp moves between the splash,
 * dashboard and report screens using one saved screen value. It also keeps one snackbar host, fed
 * from the view model.
 */
package com.example.servicestatusapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Created lazily and kept across configuration changes, so the calls in onCreate reach the
     * same view model after a rotation.
     */
    private val viewModel: StatusViewModel by viewModels()

    /**
     * Registered as a property, so it exists before the activity starts, as the result API
     * requires. Whatever the user grants, the location fetch runs again once they answer.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.fetchDeviceLocation(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.syncFcmSubscriptions()
        viewModel.fetchDeviceLocation(this)
        val permissions = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // No request is shown when every permission has already been granted.
        if (permissions.isNotEmpty()) permissionLauncher.launch(permissions.toTypedArray())
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { CommuterHubApp(viewModel) }
            }
        }
    }
}

/** Splash first, then the dashboard; the report screen for the service tapped there. */
@Composable
internal fun CommuterHubApp(viewModel: StatusViewModel) {
    // rememberSaveable restores the screen after recreation, so the splash does not play again
    // once the dashboard has been reached.
    var screen by rememberSaveable { mutableStateOf(Screen.SPLASH) }
    // One host for both screens, so a message sent while switching screens is still shown.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keeps collecting for as long as CommuterHubApp is composed, whichever screen is showing.
    LaunchedEffect(Unit) { viewModel.snackbarMessage.collect { showSnackbarMessage(snackbarHostState, it) } }
    when (screen) {
        Screen.SPLASH -> {
            LaunchedEffect(Unit) {
                // The splash lasts 1.5 s. The effect is cancelled if the screen changes before
                // then.
                delay(1_500)
                screen = Screen.DASHBOARD
            }
            SplashScreen()
        }
        Screen.DASHBOARD -> DashboardScreen(viewModel, snackbarHostState) { screen = Screen.REPORT }
        Screen.REPORT -> {
            // System back on the report screen returns to the dashboard. On the dashboard, back is
            // not intercepted here.
            BackHandler { screen = Screen.DASHBOARD }
            ReportScreen(viewModel, snackbarHostState) { screen = Screen.DASHBOARD }
        }
    }
}

@Composable
private fun SplashScreen() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Commuter Hub", color = MaterialTheme.colorScheme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text("Live ferry, metro and bus status in Kochi", fontSize = 14.sp)
    }
}
