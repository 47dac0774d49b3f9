/*
 * Defines the closed set of events emitted by RoomSocketClient.connect(), covering socket
 * lifecycle changes and decoded server messages, so collectors can handle them with an exhaustive
 * when.
 */
package com.dorbevia.tracker.data.remote

sealed interface RoomSocketEvent {
    object Opened : RoomSocketEvent

    /**
     * RoomSocketClient builds this from room and members only, so gameEndsAt stays null in events
     * from that client.
     */
    data class State(
        val room: GameRoomDto,
        val members: List<RoomMemberDto>,
        val gameEndsAt: Long? = null,
    ) : RoomSocketEvent

    data class GameOver(
        val ranking: List<ScoreDto>,
        val reason: String,
    ) : RoomSocketEvent

    data class Scores(
        val scores: List<ScoreDto>,
    ) : RoomSocketEvent

    data class Prey(
        val points: List<PreyPointDto>,
    ) : RoomSocketEvent

    data class Kicked(val memberId: String) : RoomSocketEvent

    data class Failure(val throwable: Throwable?) : RoomSocketEvent

    object Closed : RoomSocketEvent

    object Started : RoomSocketEvent

    object Stopped : RoomSocketEvent
}
