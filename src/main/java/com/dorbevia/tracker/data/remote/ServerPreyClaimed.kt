package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/** The server confirms a claim: who claimed the prey, and the scores. */
@Serializable
data class ServerPreyClaimed(
    val type: String = "prey_claimed",
    val pointId: String,
    val by: List<String>,
    val scores: List<ScoreDto>
)
