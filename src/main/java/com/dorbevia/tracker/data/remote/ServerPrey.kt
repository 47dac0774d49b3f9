package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/** The server sends the list of prey points. */
@Serializable
data class ServerPrey(
    val type: String = "prey",
    val points: List<PreyPointDto>
)
