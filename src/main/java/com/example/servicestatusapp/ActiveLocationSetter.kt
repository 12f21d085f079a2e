/*
 * Wraps StatusViewModel.setActiveLocation as a one-argument function object, passing each location
 * through unchanged.
 */
package com.example.servicestatusapp

internal class ActiveLocationSetter(
    private val viewModel: StatusViewModel,
) : Function1<ActiveLocation, Unit> {
    override fun invoke(location: ActiveLocation) {
        viewModel.setActiveLocation(location)
    }
}
