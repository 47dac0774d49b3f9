/*
 * Serializable user record from the remote side, carrying id, phone, nickname, role and avatar
 * color.
 */
package com.dorbevia.tracker.data.remote

import com.dorbevia.tracker.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val phone: String,
    val nickname: String,
    val role: Role,
    val avatarColor: Long
)
