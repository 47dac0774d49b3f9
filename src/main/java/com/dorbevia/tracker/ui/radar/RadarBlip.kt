package com.dorbevia.tracker.ui.radar

import androidx.compose.ui.graphics.Color

/** A single dot on the radar. */
data class RadarBlip(
    val id: String,
    val nickname: String,
    val distanceM: Double,
    /** Bearing to the blip, in degrees. */
    val bearingDeg: Double,
    val color: Color,
    val isSelf: Boolean = false,
    val isSpectator: Boolean = false,
)
