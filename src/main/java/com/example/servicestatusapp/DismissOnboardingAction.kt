/*
 * Hides the onboarding at once, then stores onboardingKey as true in the private
 * commuter_hub_prefs preferences. Because apply() writes asynchronously, the UI does not wait on
 * disk.
 */
package com.example.servicestatusapp

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DismissOnboardingAction(
    private val context: Context,
    private val onboardingKey: String,
    private val showOnboarding: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showOnboarding.value = false
        context.getSharedPreferences("commuter_hub_prefs", Context.MODE_PRIVATE).edit().putBoolean(onboardingKey, true).apply()
    }
}
