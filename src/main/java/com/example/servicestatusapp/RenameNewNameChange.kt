/*
 * Writes each edited value into the shared newName state, which RenameConfirmAction later reads
 * and trims.
 */
package com.example.servicestatusapp

import androidx.compose.runtime.MutableState

internal class RenameNewNameChange(private val newName: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(name: String) {
        newName.value = name
    }
}
