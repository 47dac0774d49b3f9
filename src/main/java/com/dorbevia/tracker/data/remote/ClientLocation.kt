/*
 * Serializable location message: latitude and longitude, plus a type tag and mock flag.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fills in type and mock with their defaults when they are missing.
 */
@Serializable
data class ClientLocation(val type: String = "location", val lat: Double, val lon: Double, val mock: Boolean = false)
