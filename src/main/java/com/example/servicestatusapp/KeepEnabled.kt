/*
 * Returns the enabled flag exactly as it is given.
 */
package com.example.servicestatusapp

internal suspend fun StatusViewModel.keepEnabled(enabled: Boolean): Boolean = enabled
