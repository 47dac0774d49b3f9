/*
 * Carries one room member's id, nickname, coordinates and avatar color as a kotlinx-serializable
 * value.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

/**
 * Inputs lacking isOnline or isSpectator decode with those defaults, true and false respectively.
 */
@Serializable
data class RoomMemberDto(
    val id: String,
    val nickname: String,
    val latitude: Double,
    val longitude: Double,
    val avatarColor: Long,
    val isOnline: Boolean = true,
    val isSpectator: Boolean = false
)
