/*
 * Serializable game-over message, typed "game_over", carrying ScoreDto rankings and a reason
 * string.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerGameOver(
    val type: String = "game_over",
    val ranking: List<ScoreDto>,
    val reason: String,
)
