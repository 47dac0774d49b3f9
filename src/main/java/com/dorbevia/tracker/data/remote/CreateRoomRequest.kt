/*
 * Body posted to the room-creation endpoint, serialized by kotlinx.serialization.
 */
package com.dorbevia.tracker.data.remote

import com.dorbevia.tracker.model.StartMode
import kotlinx.serialization.Serializable

/**
 * Only name, maxMembers and startMode lack defaults; startTime, fenceRadius and fencePolygon stay
 * null when unset.
 */
@Serializable
data class CreateRoomRequest(
    val name: String,
    val description: String = "",
    val maxMembers: Int,
    val maxDistance: Int = 1000,
    val startMode: StartMode,
    val startTime: Long? = null,
    val ownerId: String = "",        // 房主用户ID
    val ownerName: String = "",      // 房主名字
    val fenceRadius: Double? = null, // 圆形围栏：半径
    val fencePolygon: String? = null // 多边形围栏
)
