/*
 * Wraps a MutableState flag in a reusable function object; every invocation sets the flag to true.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

private fun openCreateAction(showCreate: MutableState<Boolean>) =
    OpenCreateAction(showCreate)

private class OpenCreateAction(
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreate.value = true
    }
}
