/*
 * Represents the location the app currently uses: none (Disabled), a SimulatedLocation preset, or
 * a named terminal with its own coordinates. Each case supplies lat, lng and a display label.
 */
package com.example.servicestatusapp

sealed class ActiveLocation {
    object Disabled : ActiveLocation() {
        override val lat: Double? = null
        override val lng: Double? = null
    }

    data class DebugPreset(val preset: SimulatedLocation) : ActiveLocation() {
        override val lat: Double?
            get() = preset.lat

        override val lng: Double?
            get() = preset.lng
    }

    data class DynamicTerminal(
        val name: String,
        override val lat: Double,
        override val lng: Double
    ) : ActiveLocation()

    val displayName: String
        get() = when (this) {
            is Disabled -> "My Current Location"
            is DebugPreset -> preset.displayName
            is DynamicTerminal -> "At $name"
        }

    /**
     * Only Disabled is inactive, so a DebugPreset counts as active even when its preset gives null
     * coordinates.
     */
    val isActive: Boolean
        get() = this !is Disabled

    abstract val lat: Double?

    abstract val lng: Double?
}
