/*
 * Serializable record pairing a string id with lat and lon coordinates.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PreyPointDto(
    val id: String,
    val lat: Double,
    val lon: Double,
)
