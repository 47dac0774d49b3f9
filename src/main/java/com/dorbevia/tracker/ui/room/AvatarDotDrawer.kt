/*
 * Fills the canvas with a circle in the member's avatar color; drawCircle's default radius is half
 * the shorter side.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.dorbevia.tracker.model.RoomMember

internal class AvatarDotDrawer(private val member: RoomMember) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(color = Color(member.avatarColor))
    }
}
