/*
 * Serializable message holding only a type field that defaults to "stopped".
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerStopped(val type: String = "stopped")
