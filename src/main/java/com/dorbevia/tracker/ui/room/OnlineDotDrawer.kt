/*
 * Paints a circle centered on the canvas, choosing one of two fixed colors from the member's
 * online flag.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.dorbevia.tracker.model.RoomMember

internal class OnlineDotDrawer(private val member: RoomMember) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(
            color = Color(if (member.isOnline) 0xFF4CAF50 else 0xFF9E9E9E)
        )
    }
}
