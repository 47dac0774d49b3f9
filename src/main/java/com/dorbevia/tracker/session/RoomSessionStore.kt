/*
 * Holds the state of one room session in a single injected instance, so that producers write
 * through the set methods and screens collect read-only flows. Each value lives in a private
 * MutableStateFlow that is exposed through asStateFlow, so only this class can change it and
 * collectors always see the latest value. One-off notices travel through a separate SharedFlow
 * instead of the state flows. clear() returns every state flow to its starting value and leaves
 * the event stream alone.
 */
package com.dorbevia.tracker.session

import android.location.Location
import com.dorbevia.tracker.data.remote.PreyPointDto
import com.dorbevia.tracker.data.remote.ScoreDto
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Because the store is a singleton, every injection point shares these flows, so a value set by
 * one component is what every other collector reads.
 */
@Singleton
class RoomSessionStore @Inject constructor() {

    private val _room = MutableStateFlow<GameRoom?>(null)
    val room: StateFlow<GameRoom?> = _room.asStateFlow()

    private val _members = MutableStateFlow<List<RoomMember>>(emptyList())
    val members: StateFlow<List<RoomMember>> = _members.asStateFlow()

    private val _selfLocation = MutableStateFlow<Location?>(null)
    val selfLocation: StateFlow<Location?> = _selfLocation.asStateFlow()

    private val _hasRealGps = MutableStateFlow(false)
    val hasRealGps: StateFlow<Boolean> = _hasRealGps.asStateFlow()

    private val _gnss = MutableStateFlow(GnssInfo())
    val gnss: StateFlow<GnssInfo> = _gnss.asStateFlow()

    /**
     * The fix times start at 0L and clear() puts them back to 0L, so 0 means no time has been set
     * since the store was created or last cleared.
     */
    private val _lastFixTimeMs = MutableStateFlow(0L)
    val lastFixTimeMs: StateFlow<Long> = _lastFixTimeMs.asStateFlow()
    private val _lastSatFixMs = MutableStateFlow(0L)
    val lastSatFixMs: StateFlow<Long> = _lastSatFixMs.asStateFlow()
    private val _lastNetFixMs = MutableStateFlow(0L)
    val lastNetFixMs: StateFlow<Long> = _lastNetFixMs.asStateFlow()
    private val _lastAccuracyM = MutableStateFlow<Float?>(null)
    val lastAccuracyM: StateFlow<Float?> = _lastAccuracyM.asStateFlow()
    private val _providerEnabled = MutableStateFlow(false)
    val providerEnabled: StateFlow<Boolean> = _providerEnabled.asStateFlow()

    private val _preyPoints = MutableStateFlow<List<PreyPointDto>>(emptyList())
    val preyPoints: StateFlow<List<PreyPointDto>> = _preyPoints.asStateFlow()

    private val _scores = MutableStateFlow<List<ScoreDto>>(emptyList())
    val scores: StateFlow<List<ScoreDto>> = _scores.asStateFlow()

    private val _gameEndsAt = MutableStateFlow<Long?>(null)
    val gameEndsAt: StateFlow<Long?> = _gameEndsAt.asStateFlow()

    private val _gameOver = MutableStateFlow<GameOverResult?>(null)
    val gameOver: StateFlow<GameOverResult?> = _gameOver.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The flow keeps no replay and has 16 extra buffer slots, so an event reaches only collectors
     * that are subscribed when it is emitted.
     */
    private val _events = MutableSharedFlow<RoomSessionEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RoomSessionEvent> = _events.asSharedFlow()

    /**
     * StateFlow compares values with equals, so setting a value equal to the current one does not
     * notify collectors.
     */
    fun setRoom(room: GameRoom) { _room.value = room }
    fun setMembers(list: List<RoomMember>) { _members.value = list }
    fun setSelfLocation(loc: Location?) { _selfLocation.value = loc }
    fun setHasRealGps(value: Boolean) { _hasRealGps.value = value }
    fun setGnss(info: GnssInfo) { _gnss.value = info }
    fun setLastFixTimeMs(timeMs: Long) { _lastFixTimeMs.value = timeMs }
    fun setLastSatFixMs(timeMs: Long) { _lastSatFixMs.value = timeMs }
    fun setLastNetFixMs(timeMs: Long) { _lastNetFixMs.value = timeMs }
    fun setLastAccuracyM(value: Float?) { _lastAccuracyM.value = value }
    fun setProviderEnabled(value: Boolean) { _providerEnabled.value = value }
    fun setPreyPoints(list: List<PreyPointDto>) { _preyPoints.value = list }
    fun setScores(list: List<ScoreDto>) { _scores.value = list }
    fun setGameEndsAt(timeMs: Long?) { _gameEndsAt.value = timeMs }
    fun setGameOver(result: GameOverResult?) { _gameOver.value = result }
    fun setConnectionState(state: ConnectionState) { _connectionState.value = state }
    /**
     * tryEmit never suspends. If a subscriber already has 16 events pending, the new event is
     * dropped and the ignored result hides that. With no subscribers, the event is discarded.
     */
    fun emit(event: RoomSessionEvent) { _events.tryEmit(event) }

    /**
     * Each state flow goes back to the value its declaration starts with. setRoom only accepts a
     * non-null room, so this is the only way to return room to null.
     */
    fun clear() {
        _room.value = null
        _members.value = emptyList()
        _selfLocation.value = null
        _hasRealGps.value = false
        _gnss.value = GnssInfo()
        _lastFixTimeMs.value = 0L
        _lastSatFixMs.value = 0L
        _lastNetFixMs.value = 0L
        _lastAccuracyM.value = null
        _providerEnabled.value = false
        _preyPoints.value = emptyList()
        _scores.value = emptyList()
        _gameEndsAt.value = null
        _gameOver.value = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }
}
