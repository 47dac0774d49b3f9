/*
 * Serializable server message whose only field is its type, which defaults to "started".
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerStarted(
    val type: String = "started"
)
