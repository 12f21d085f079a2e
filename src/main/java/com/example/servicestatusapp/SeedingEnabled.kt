/*
 * Returns the seeding enabled flag exactly as it is given.
 */
package com.example.servicestatusapp

internal suspend fun StatusViewModel.seedingEnabled(enabled: Boolean): Boolean = enabled
