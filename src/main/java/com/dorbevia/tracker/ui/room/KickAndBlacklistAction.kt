/*
 * Callable that kicks and blacklists the member in the shared kick target, which must be non-null,
 * then clears it.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState
import com.dorbevia.tracker.model.RoomMember

internal class KickAndBlacklistAction(
    private val viewModel: RoomViewModel,
    private val kickTarget: MutableState<RoomMember?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.kickAndBlacklist(kickTarget.value!!)
        kickTarget.value = null
    }
}
