/*
 * Serializable message typed "kicked" that names the removed member by memberId.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerKicked(
    val type: String = "kicked",
    val memberId: String,
)
