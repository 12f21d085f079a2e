/*
 * Returns a handler that marks the service as selected on the view model, then calls the report
 * navigation callback.
 */
package com.example.servicestatusapp

internal fun NavigateToReportAction(
    viewModel: StatusViewModel,
    service: Service,
    onNavigateToReport: () -> Unit
): () -> Unit = {
    viewModel.selectedService.value = service
    onNavigateToReport()
}
