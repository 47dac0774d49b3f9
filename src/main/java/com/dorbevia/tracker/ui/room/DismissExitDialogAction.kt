/*
 * Closes the exit dialog when invoked by setting the shared showExitDialog state to false.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState

internal class DismissExitDialogAction(
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
    }
}
