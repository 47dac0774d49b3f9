/*
 * Immutable room settings: capacity, distance limit, start rule, owner and optional fence; status
 * is a plain string defaulting to WAITING, startTime to null.
 */
package com.dorbevia.tracker.model

data class GameRoom(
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
    val fenceRadius: Double? = null,      // 圆形围栏半径
    val fencePolygon: String? = null      // 不规则围栏多边形
)
