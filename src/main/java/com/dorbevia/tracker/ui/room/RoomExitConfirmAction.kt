/*
 * Confirms leaving the room: it hides the dialog first, then tells the view model to leave, and
 * only then runs onBack.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState

internal class RoomExitConfirmAction(
    private val viewModel: RoomViewModel,
    private val onBack: () -> Unit,
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        viewModel.leaveRoom()
        onBack()
    }
}
