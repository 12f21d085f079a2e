/*
 * Stores each new query in its query state and, if built from a StatusViewModel, forwards it there
 * too.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class SearchQueryChanged(val searchStopQuery: MutableState<String>) : Function1<String, Unit> {
    private var viewModel: StatusViewModel? = null

    /**
     * Seeds a new local state from the view model's current query.
     */
    internal constructor(viewModel: StatusViewModel) : this(mutableStateOf(viewModel.searchQuery.value)) {
        this.viewModel = viewModel
    }

    override fun invoke(query: String) {
        searchStopQuery.value = query
        viewModel?.updateSearchQuery(query)
    }
}
