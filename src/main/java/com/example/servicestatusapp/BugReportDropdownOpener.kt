/*
 * Opens the bug-report dropdown by setting the shared expanded flag to true.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class BugReportDropdownOpener(
    private val isDropdownExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isDropdownExpanded.value = true
    }
}
