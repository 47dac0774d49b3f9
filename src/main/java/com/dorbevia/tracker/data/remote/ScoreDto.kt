/*
 * Serializable record pairing a user's id and nickname with their points, used in game-over
 * rankings.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ScoreDto(
    val userId: String,
    val nickname: String,
    val points: Int,
)
