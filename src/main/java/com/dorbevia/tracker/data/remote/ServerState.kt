/*
 * Serializable snapshot of a room, its members, round number and optional game end time.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ServerState(
    val type: String = "state",
    val room: GameRoomDto,
    val members: List<RoomMemberDto>,
    val roundNo: Int = 0,
    val gameEndsAt: Long? = null,
)
