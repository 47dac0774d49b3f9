package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/** Server confirma reclamación: quiénes la reclamaron y puntuaciones. */
@Serializable
data class ServerPreyClaimed(
    val type: String = "prey_claimed",
    val pointId: String,
    val by: List<String>,
    val scores: List<ScoreDto>
)
