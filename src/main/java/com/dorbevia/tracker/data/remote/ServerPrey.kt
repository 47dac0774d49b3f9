package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/** Server envía la lista de presas. */
@Serializable
data class ServerPrey(
    val type: String = "prey",
    val points: List<PreyPointDto>
)
