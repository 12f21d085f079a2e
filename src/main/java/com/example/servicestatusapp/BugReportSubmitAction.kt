/*
 * Submits a bug report with the chosen category and description, then shows a thank-you snackbar,
 * then calls onDismiss.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class BugReportSubmitAction(
    private val viewModel: StatusViewModel,
    private val onDismiss: () -> Unit,
    private val descriptionText: MutableState<String>,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A description shorter than 10 characters, spaces counted, is ignored: nothing is sent
        // and onDismiss is not called.
        if (descriptionText.value.length >= 10) {
            viewModel.submitBugReport(selectedCategory.value, descriptionText.value)
            viewModel.emitSnackbar("Thank you! Bug report submitted successfully.")
            onDismiss()
        }
    }
}
