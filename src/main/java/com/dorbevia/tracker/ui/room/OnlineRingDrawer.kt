/*
 * A single shared drawer with no per-member state; it fills a circle of one fixed color at half
 * the canvas's shorter side.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object OnlineRingDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(
            color = Color(0xFF90CAF9),
            radius = canvas.size.minDimension / 2
        )
    }
}
