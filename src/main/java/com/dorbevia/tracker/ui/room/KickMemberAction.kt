/*
 * Callable that kicks the member in the shared kick target by id, which must be non-null, then
 * clears it.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState
import com.dorbevia.tracker.model.RoomMember

internal class KickMemberAction(
    private val viewModel: RoomViewModel,
    private val kickTarget: MutableState<RoomMember?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.kickMember(kickTarget.value!!.id)
        kickTarget.value = null
    }
}
