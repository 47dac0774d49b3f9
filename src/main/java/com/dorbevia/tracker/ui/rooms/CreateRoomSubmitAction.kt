/*
 * Turns the dialog's shared form state into one createRoom call on the view model, then closes the
 * dialog through onDismiss.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState
import com.dorbevia.tracker.model.StartMode

internal class CreateRoomSubmitAction(
    private val needTime: Boolean,
    private val viewModel: RoomListViewModel,
    private val onDismiss: () -> Unit,
    private val capacity: MutableState<String>,
    private val startTime: MutableState<Long?>,
    private val fenceRadiusText: MutableState<String>,
    private val fencePolygon: MutableState<String>,
    private val name: MutableState<String>,
    private val desc: MutableState<String>,
    private val radius: MutableState<Int>,
    private val startMode: MutableState<StartMode>,
    private val ownerId: MutableState<String>,
    private val ownerName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // An empty or unparsable capacity falls back to 8 members
        val parsed = capacity.value.toIntOrNull()?.coerceAtLeast(1) ?: 8
        // The start time is passed only when needTime is set. Blank polygon text becomes null, and
        // so does fence radius text that does not parse as a Double, such as "1.2.3".
        viewModel.createRoom(
            name = name.value,
            description = desc.value,
            maxMembers = parsed,
            maxDistance = radius.value,
            startMode = startMode.value,
            startTime = if (needTime) startTime.value else null,
            ownerId = ownerId.value,
            ownerName = ownerName.value,
            fenceRadius = fenceRadiusText.value.toDoubleOrNull(),
            fencePolygon = fencePolygon.value.takeIf { it.isNotBlank() },
        )
        onDismiss()
    }
}
