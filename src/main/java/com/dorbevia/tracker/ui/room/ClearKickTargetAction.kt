/*
 * Callable that cancels a pending kick by setting the shared kick target back to null.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState
import com.dorbevia.tracker.model.RoomMember

internal class ClearKickTargetAction(
    private val kickTarget: MutableState<RoomMember?>,
) : () -> Unit {
    override fun invoke() {
        kickTarget.value = null
    }
}
