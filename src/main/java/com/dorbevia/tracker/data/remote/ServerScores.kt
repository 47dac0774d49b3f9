/*
 * Serializable server message carrying a list of ScoreDto entries, with its type defaulting to
 * "scores".
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerScores(
    val type: String = "scores",
    val scores: List<ScoreDto>
)
