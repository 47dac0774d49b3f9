/*
 * One member's map position and display state; members default to online, non-spectator.
 */
package com.dorbevia.tracker.model

data class RoomMember(
    val id: String,
    val nickname: String,
    val latitude: Double,
    val longitude: Double,
    val avatarColor: Long,
    val isOnline: Boolean = true,
    val isSpectator: Boolean = false
)
