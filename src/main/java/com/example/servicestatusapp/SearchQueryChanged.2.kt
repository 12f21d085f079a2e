package com.example.servicestatusapp

/**
 * Passes each new search text to the view model unchanged.
 */
internal class SearchQueryChanged(
    private val viewModel: StatusViewModel,
) : (String) -> Unit {
    override fun invoke(p: String) {
        viewModel.updateSearchQuery(p)
    }

}
