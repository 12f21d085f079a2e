package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

/**
 * A distinct named class [SubmitButtonClick] that implements the onClick lambda passed to the Button.
 * It represents the functional interface () -> Unit.
 */
class SubmitButtonClick(
    private val isInteractionEnabled: Boolean,
    private val viewModel: StatusViewModel,
    private val selectedStatus: MutableState<FerryStatus>,
    private val commentText: MutableState<String>
) : () -> Unit {
    /**
     * Submits the current report state to the [StatusViewModel] if interactions are allowed.
     */
    override fun invoke() {
        // The flag is fixed when this object is built, not read on each click.
        if (isInteractionEnabled) {
            // Both states are read at click time, so the latest selection and comment are sent.
            viewModel.submitReport(selectedStatus.value, commentText.value)
        }
    }
}
