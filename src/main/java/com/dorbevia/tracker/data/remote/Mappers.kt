/*
 * Turns server DTOs into domain models field by field, by position, so each argument order must
 * match its model's constructor.
 */
package com.dorbevia.tracker.data.remote

import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.model.UserAccount

/**
 * Arguments are positional, so swapping two fields of the same type would still compile but fill
 * the wrong properties.
 */
fun GameRoomDto.toDomain() = GameRoom(
    id, name, description, maxMembers, maxDistance, startMode, startTime, ownerId, ownerName, status,
    fenceRadius, fencePolygon
)

fun RoomMemberDto.toDomain() = RoomMember(id, nickname, latitude, longitude, avatarColor, isOnline, isSpectator)

/** The wire shape carries no password. */
fun UserDto.toDomain() = UserAccount(id, phone, "", nickname, role)

fun BlacklistDto.toDomain() = BlacklistEntry(id, nickname)
