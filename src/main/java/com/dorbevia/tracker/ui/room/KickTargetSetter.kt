/*
 * A no-argument callback that writes its member into the shared kickTarget state, replacing any
 * earlier target.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.runtime.MutableState

import com.dorbevia.tracker.model.RoomMember

internal class KickTargetSetter(
    private val member: RoomMember,
    private val kickTarget: MutableState<RoomMember?>
) : () -> Unit {
    override fun invoke() {
        kickTarget.value = member
    }
}
