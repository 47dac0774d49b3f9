/*
 * Holds one game room's settings and state as a data class that kotlinx.serialization can encode
 * and decode.
 */
package com.dorbevia.tracker.data.remote

import com.dorbevia.tracker.model.StartMode
import kotlinx.serialization.Serializable

/**
 * Decoded input must include id, name, description, maxMembers and startMode, while any other
 * missing field takes its default, so gameDurationMs becomes 360000 ms, which is six minutes.
 */
@Serializable
data class GameRoomDto(
    val id: String,
    val name: String,
    val description: String,
    val maxMembers: Int,
    val maxDistance: Int = 1000,
    val startMode: StartMode,
    val startTime: Long? = null,
    val ownerId: String = "",
    val ownerName: String = "",
    val status: String = "WAITING",
    val remaining: Long = 0L,
    val gameDurationMs: Long = 360_000L,
    val claimRadiusM: Int = 10,
    val spawnMinDistM: Int = 20,
    val holdMs: Int = 2_000,
    val preyRespawn: Boolean = true,
    val fenceRadius: Double? = null,
    val fencePolygon: String? = null
)
