/*
 * Room-level events: a member kicked by id, or the room started or stopped.
 */
package com.dorbevia.tracker.session

/** 房间级事件。 */
sealed interface RoomSessionEvent {
    data class Kicked(val memberId: String) : RoomSessionEvent
    /** 已开始 */
    object Started : RoomSessionEvent
    /** 已停止 */
    object Stopped : RoomSessionEvent
}
