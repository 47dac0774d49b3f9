/*
 * Backs the room screen by copying each stream of RoomSessionStore into its own StateFlows and
 * adding start-rule and location-status logic on top. A room session service is started in init,
 * restarted when the spectator flag changes and stopped by leaveRoom. Two loops run in
 * viewModelScope: a one-second tick that checks the start rules and rebuilds location status, and
 * an 80 ms loop that smooths radar blips toward the members' current positions. Three paths change
 * the started state: the start rules, the startGame and stopGame replies, and Started or Stopped
 * store events. Each path goes through markStarted or markStopped, which keep hasStarted and
 * gameStarted equal.
 */
package com.dorbevia.tracker.ui.room

import android.content.Context
import android.location.Location
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.data.remote.PreyPointDto
import com.dorbevia.tracker.data.remote.ScoreDto
import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.repository.AppRepository
import com.dorbevia.tracker.session.ConnectionState
import com.dorbevia.tracker.session.GameOverResult
import com.dorbevia.tracker.session.LocationSource
import com.dorbevia.tracker.session.LocationState
import com.dorbevia.tracker.session.LocationStatus
import com.dorbevia.tracker.session.RoomSessionEvent
import com.dorbevia.tracker.session.RoomSessionService
import com.dorbevia.tracker.session.RoomSessionStore
import com.dorbevia.tracker.ui.navigation.Route
import com.dorbevia.tracker.ui.radar.RadarBlip
import com.dorbevia.tracker.util.GeoUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The constructor takes the saved navigation arguments, the repository for REST calls and the room
 * connection, the session manager for the current user id, and the shared session store. The
 * application context is only used to start and stop RoomSessionService.
 */
class RoomViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: AppRepository,
    private val sessionManager: SessionManager,
    private val store: RoomSessionStore,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    companion object {
        private const val TICK_MS = 1000L
        const val MAX_DISTANCE_M = 300f
        /**
         * One interpolation step every 80 ms gives about 12.5 steps a second.
         */
        private const val INTERP_MS = 80L
        /**
         * Each step covers a quarter of the remaining gap. A blip going from 100 m to 200 m reads
         * 125, 143.75, then 157.8 m, so it closes in on the target without quite reaching it.
         */
        private const val INTERP_ALPHA = 0.25f
        /**
         * staleSec comes from whole-second integer division. A fix 15.9 s old gives 15 and stays
         * FIXED, and one 16 s old gives 16 and is LOST.
         */
        private const val LOST_FIX_SEC = 15L
        /**
         * A satellite fix younger than this window outranks a newer network fix in resolveSource.
         */
        private const val STICKY_SAT_MS = 15_000L
        /**
         * These coordinates are the radar centre when no self location has arrived yet, so
         * distances and bearings are measured from here.
         */
        private const val DEFAULT_LAT = 39.9042
        private const val DEFAULT_LON = 116.4074
    }

    /**
     * When the argument is missing this is the empty string, and it is passed unchanged to every
     * repository and service call.
     */
    private val roomId: String = savedStateHandle[Route.ARG_ROOM_ID] ?: ""

    private val _room = MutableStateFlow<GameRoom?>(null)
    val room: StateFlow<GameRoom?> = _room.asStateFlow()

    private val _selfLocation = MutableStateFlow<Location?>(null)
    val selfLocation: StateFlow<Location?> = _selfLocation.asStateFlow()

    private val _members = MutableStateFlow<List<RoomMember>>(emptyList())
    val members: StateFlow<List<RoomMember>> = _members.asStateFlow()

    private val _hasRealGps = MutableStateFlow(false)
    val hasRealGps: StateFlow<Boolean> = _hasRealGps.asStateFlow()

    private val _locationStatus = MutableStateFlow(LocationStatus())
    val locationStatus: StateFlow<LocationStatus> = _locationStatus.asStateFlow()

    /**
     * This mirrors gameStarted. evaluateStart reads it to decide whether a countdown is shown.
     */
    private var hasStarted = false
    /** The start rules' last result, so a rule starts the game only when it comes to hold. */
    private var ruleStarted = false

    private val _gameStarted = MutableStateFlow(false)
    val gameStarted: StateFlow<Boolean> = _gameStarted.asStateFlow()

    /** The room screen's snackbar message: a failed start or stop, or a failed blacklist change. */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun clearErrorMessage() { _errorMessage.value = null }

    private fun markStarted() { hasStarted = true; _gameStarted.value = true }
    private fun markStopped() { hasStarted = false; _gameStarted.value = false }

    private val _remainingSeconds = MutableStateFlow<Long?>(null)
    val remainingSeconds: StateFlow<Long?> = _remainingSeconds.asStateFlow()

    private val _blacklist = MutableStateFlow<List<BlacklistEntry>>(emptyList())
    val blacklist: StateFlow<List<BlacklistEntry>> = _blacklist.asStateFlow()

    private val _displayedBlips = MutableStateFlow<List<RadarBlip>>(emptyList())
    val displayedBlips: StateFlow<List<RadarBlip>> = _displayedBlips.asStateFlow()

    // --- Game state ---
    private val _preyPoints = MutableStateFlow<List<PreyPointDto>>(emptyList())
    val preyPoints: StateFlow<List<PreyPointDto>> = _preyPoints.asStateFlow()

    private val _scores = MutableStateFlow<List<ScoreDto>>(emptyList())
    val scores: StateFlow<List<ScoreDto>> = _scores.asStateFlow()

    private val _gameEndsAt = MutableStateFlow<Long?>(null)
    val gameEndsAt: StateFlow<Long?> = _gameEndsAt.asStateFlow()

    private val _gameOver = MutableStateFlow<GameOverResult?>(null)
    val gameOver: StateFlow<GameOverResult?> = _gameOver.asStateFlow()

    private val _displayedPrey = MutableStateFlow<List<RadarBlip>>(emptyList())
    val displayedPrey: StateFlow<List<RadarBlip>> = _displayedPrey.asStateFlow()

    /**
     * The score is read from the current snapshot on each access and is not a flow. It is 0 when
     * the user has no entry.
     */
    val myScore: Int
        get() = _scores.value.firstOrNull { it.userId == getCurrentUserId() }?.points ?: 0

    /**
     * While the room is still null, the owner id is null and never equals the user id, so this is
     * false.
     */
    val isHost: Boolean
        get() = _room.value?.ownerId == sessionManager.getUserId()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    fun getCurrentUserId(): String = sessionManager.getUserId()

    private val _isSpectator = MutableStateFlow(false)
    val isSpectator: StateFlow<Boolean> = _isSpectator.asStateFlow()

    /**
     * The service takes the spectator flag only when it starts, so a change stops and restarts it.
     * Setting the same value again does nothing.
     */
    fun setSpectator(value: Boolean) {
        if (value == _isSpectator.value) return
        _isSpectator.value = value
        RoomSessionService.stop(appContext)
        RoomSessionService.start(appContext, roomId, value)
    }

    /**
     * Clearing the store drops the session data this ViewModel mirrors. The started flags are
     * reset directly without sending a stop to the server.
     */
    fun leaveRoom() {
        RoomSessionService.stop(appContext)
        repository.disconnectRoom()
        store.clear()
        hasStarted = false
        _gameStarted.value = false
    }

    private fun startLoops() {
        // 1Hz tick: countdown + start evaluation + location status
        viewModelScope.launch(Dispatchers.IO) {
            // The first tick runs one second after launch. The store's room collector has usually
            // already run evaluateStart by then.
            delay(TICK_MS)
            while (true) {
                room.value?.let { evaluateStart(it) }
                refreshLocationStatus()
                delay(TICK_MS)
            }
        }
        // ~12.5Hz blip interpolation
        viewModelScope.launch(Dispatchers.Default) {
            delay(INTERP_MS)
            while (true) {
                // Member blips are smoothed. Prey blips are rebuilt at full accuracy on each step.
                val target = buildBlips(_members.value)
                _displayedBlips.value = interpolate(_displayedBlips.value, target)
                _displayedPrey.value = buildPreyBlips(_preyPoints.value)
                delay(INTERP_MS)
            }
        }
    }

    private fun getSelfId(): String = sessionManager.getUserId()

    /**
     * This jumps the blips straight to their targets and skips the gradual approach, for example
     * after the self location jumps.
     */
    fun snapBlips() {
        _displayedBlips.value = buildBlips(_members.value)
    }

    /**
     * Returns UNKNOWN when neither fix time is set. Example: a satellite fix 5 s ago and a network
     * fix 1 s ago give SATELLITE through the sticky window. At 20 s ago the window has passed, so
     * accuracy decides: 30 m gives SATELLITE, while 80 m or no accuracy gives NETWORK.
     */
    private fun resolveSource(satFix: Long, netFix: Long, acc: Float?): LocationSource {
        if (satFix == 0L && netFix == 0L) return LocationSource.UNKNOWN
        val now = System.currentTimeMillis()
        if (netFix > satFix && satFix > 0 && now - satFix < STICKY_SAT_MS) {
            return LocationSource.SATELLITE
        }
        if (satFix >= netFix) return LocationSource.SATELLITE
        if (acc != null && acc <= 50f) return LocationSource.SATELLITE
        return LocationSource.NETWORK
    }

    private fun refreshLocationStatus() {
        val now = System.currentTimeMillis()
        val sats = store.gnss.value
        val lastFix = store.lastFixTimeMs.value
        val enabled = store.providerEnabled.value
        val loc = _selfLocation.value

        // This is null before any fix, and lastFixAgoSec then stays null as well.
        val staleSec = if (lastFix > 0) (now - lastFix) / 1000 else null
        val state = when {
            !enabled -> LocationState.DISABLED
            lastFix == 0L -> LocationState.SEARCHING
            staleSec != null && staleSec > LOST_FIX_SEC -> LocationState.LOST
            else -> LocationState.FIXED
        }
        val source = resolveSource(
            satFix = store.lastSatFixMs.value,
            netFix = store.lastNetFixMs.value,
            acc = store.lastAccuracyM.value
        )
        // For a satellite source the label lists each constellation with a count above zero,
        // joined by a separator. A fixed fallback is used when every count is zero.
        val sourceLabel = when (source) {
            LocationSource.SATELLITE -> {
                val parts = mutableListOf<String>()
                if (sats.beidou > 0) parts.add("北斗 ${sats.beidou}")
                if (sats.gps > 0) parts.add("GPS ${sats.gps}")
                if (sats.galileo > 0) parts.add("伽利略 ${sats.galileo}")
                if (sats.glonass > 0) parts.add("GLONASS ${sats.glonass}")
                if (sats.qzss > 0) parts.add("QZSS ${sats.qzss}")
                if (sats.other > 0) parts.add("其他 ${sats.other}")
                parts.joinToString(" · ").ifEmpty { "卫星（星座未知）" }
            }
            LocationSource.NETWORK -> "网络定位（基站/WiFi）"
            LocationSource.UNKNOWN -> ""
        }

        // The accuracy is passed only when the Location reports that it has one, because the raw
        // value is not meaningful otherwise.
        _locationStatus.value = LocationStatus(
            state = state,
            source = source,
            sourceDetail = sourceLabel,
            satelliteTotal = sats.total,
            satelliteUsed = sats.usedInFix,
            beidou = sats.beidou,
            gps = sats.gps,
            galileo = sats.galileo,
            glonass = sats.glonass,
            qzss = sats.qzss,
            otherSat = sats.other,
            latitude = loc?.latitude,
            longitude = loc?.longitude,
            accuracyM = loc?.accuracy?.takeIf { loc.hasAccuracy() },
            lastFixAgoSec = staleSec
        )
    }

    /**
     * This only filters the local copy. The next emission from store.members replaces the list,
     * and a kicked member is back if it is still in that list.
     */
    fun kickMember(memberId: String) {
        _members.value = _members.value.filter { it.id != memberId }
    }

    /**
     * The member is removed locally at once, before the server call finishes.
     */
    fun kickAndBlacklist(member: RoomMember) {
        _members.value = _members.value.filter { it.id != member.id }
        viewModelScope.launch {
            // The literal id "self" is sent as a null userId, so the entry relies on the nickname
            // alone. A failure shows in the snackbar, and the list is reloaded even if the add
            // failed.
            val userId = member.id.takeIf { it != "self" }
            repository.addBlacklist(member.nickname, userId, null).onFailure { _errorMessage.value = it.message ?: "拉黑失败，请重试" }
            // A failed reload is swallowed and leaves the previous blacklist visible.
            runCatching { _blacklist.value = repository.getBlacklist() }
        }
    }

    /**
     * The id is the blacklist entry's id, not a member id, and the list is reloaded afterwards
     * whatever the outcome.
     */
    fun removeFromBlacklist(id: String) {
        viewModelScope.launch {
            repository.removeBlacklist(id).onFailure { _errorMessage.value = it.message ?: "移除失败，请重试" }
            runCatching { _blacklist.value = repository.getBlacklist() }
        }
    }

    fun startGame() {
        viewModelScope.launch {
            // A 409 means the room is already started, so it is treated as success. Any other
            // error only sets errorMessage and leaves the game unstarted.
            repository.startRoom(roomId).onSuccess { markStarted() }
                .onFailure { e ->
                    if (e is HttpException && e.code() == 409) {
                        // 409：视为已开始
                        markStarted()
                    } else {
                        // 其他错误：只展示，不假开始
                        _errorMessage.value = e.message ?: "开始游戏失败，请重试"
                    }
                }
        }
    }

    /**
     * This handles errors the same way as startGame. A 409 counts as the game having already
     * stopped.
     */
    fun stopGame() {
        viewModelScope.launch {
            repository.stopRoom(roomId).onSuccess { markStopped() }
                .onFailure { e ->
                    if (e is HttpException && e.code() == 409) {
                        // 409：视为已结束
                        markStopped()
                    } else {
                        _errorMessage.value = e.message ?: "关闭游戏失败，请重试"
                    }
                }
        }
    }

    /**
     * Only online members count toward maxMembers. A server status of "RUNNING" overrides the
     * start mode. A start condition starts the game only when it comes to hold, so a stop from an
     * event or from stopGame is not undone while it still holds. Stop is applied only for "ENDED"
     * when no start condition holds, so a start from an event or from startGame is not undone here.
     */
    private fun evaluateStart(room: GameRoom) {
        val now = System.currentTimeMillis()
        // Example: with maxMembers 4 and three online plus one offline member, the count rule does
        // not hold.
        val actualCount = _members.value.count { it.isOnline }
        val countSatisfied = actualCount >= room.maxMembers
        val timeSatisfied = room.startTime != null && now >= room.startTime
        val started = if (room.status == "RUNNING") true else when (room.startMode) {
            StartMode.FULL -> countSatisfied
            StartMode.TIME -> timeSatisfied
            StartMode.FULL_AND_TIME -> countSatisfied && timeSatisfied
        }
        // Only the step from not-holding to holding calls markStarted, so a later stop is not
        // undone on each tick while the rule still holds.
        if (started) { if (!ruleStarted) markStarted() } else if (room.status == "ENDED") markStopped()
        ruleStarted = started
        // Example: a start time 90.5 s ahead shows 90, and a start time in the past shows 0. Once
        // the game has started the value is null.
        _remainingSeconds.value = if (room.startTime != null && !hasStarted) {
            ((room.startTime - now) / 1000).coerceAtLeast(0)
        } else null
    }

    /**
     * Distance and bearing are measured from the self location, or from the default centre. Only a
     * member whose id is the literal "self" is marked as self.
     */
    fun buildBlips(memberList: List<RoomMember>): List<RadarBlip> {
        val loc = _selfLocation.value
        val centerLat = loc?.latitude ?: DEFAULT_LAT
        val centerLon = loc?.longitude ?: DEFAULT_LON
        return memberList.map { member ->
            RadarBlip(
                id = member.id,
                nickname = member.nickname,
                distanceM = GeoUtils.distanceMeters(centerLat, centerLon, member.latitude, member.longitude),
                bearingDeg = GeoUtils.bearingDegrees(centerLat, centerLon, member.latitude, member.longitude),
                color = Color(member.avatarColor),
                isSelf = member.id == "self",
                isSpectator = member.isSpectator
            )
        }
    }

    /**
     * Every prey point gets the same label and orange colour and is never marked as self.
     */
    fun buildPreyBlips(prey: List<PreyPointDto>): List<RadarBlip> {
        val loc = _selfLocation.value
        val centerLat = loc?.latitude ?: DEFAULT_LAT
        val centerLon = loc?.longitude ?: DEFAULT_LON
        return prey.map { p ->
            RadarBlip(p.id, "猎物",
                GeoUtils.distanceMeters(centerLat, centerLon, p.lat, p.lon),
                GeoUtils.bearingDegrees(centerLat, centerLon, p.lat, p.lon),
                Color(0xFFFF9800), false)
        }
    }

    private fun interpolate(prev: List<RadarBlip>, target: List<RadarBlip>): List<RadarBlip> {
        val prevMap = prev.associateBy { it.id }
        // The result follows the target list. New ids appear at their target at once, and ids that
        // are gone are dropped.
        return target.map { b ->
            val p = prevMap[b.id] ?: return@map b
            fun lerp(a: Double, t: Double, alpha: Float) = a + (t - a) * alpha
            b.copy(
                distanceM = lerp(p.distanceM, b.distanceM, INTERP_ALPHA),
                bearingDeg = p.bearingDeg + shortestAngle(b.bearingDeg - p.bearingDeg) * INTERP_ALPHA
            )
        }
    }

    /**
     * Clearing closes the repository's room connection only.
     */
    override fun onCleared() {
        super.onCleared()
        repository.disconnectRoom()
    }

    // Wraps an angle difference into [-180, 180] degrees
    private fun shortestAngle(delta: Double): Double {
        // Kotlin's % keeps the sign of the dividend. So -540 gives -180, which is kept, and -200
        // stays -200 here and becomes 160 on the return line.
        var wrapped = delta % 360.0
        if (wrapped > 180.0) wrapped -= 360.0
        return if (wrapped < -180.0) wrapped + 360.0 else wrapped
    }

    init {
        // Both REST calls run off the main thread. A failed room fetch leaves the room null until
        // the store sends one.
        viewModelScope.launch(Dispatchers.IO) {
            // The store's room, once it has come, is newer than this answer and is kept.
            runCatching { repository.getRoom(roomId) }.getOrNull()?.let { _room.compareAndSet(null, it) }
            // A failed fetch gives an empty blacklist instead of an error message.
            _blacklist.value = runCatching { repository.getBlacklist() }.getOrDefault(emptyList())
        }
        // The service starts with spectator off, because the flag always starts false.
        RoomSessionService.start(appContext, roomId, _isSpectator.value)
        startLoops()
        // mirror store streams
        viewModelScope.launch { store.room.collect { r -> r?.let { _room.value = it; evaluateStart(it) } } }
        viewModelScope.launch { store.members.collect { _members.value = it } }
        viewModelScope.launch { store.selfLocation.collect { _selfLocation.value = it } }
        viewModelScope.launch { store.hasRealGps.collect { _hasRealGps.value = it } }
        viewModelScope.launch {
            // Server events set the started state directly. Other event types are ignored.
            store.events.collect { e ->
                when (e) {
                    is RoomSessionEvent.Started -> markStarted()
                    is RoomSessionEvent.Stopped -> markStopped()
                    is RoomSessionEvent.Kicked -> kickMember(e.memberId)
                    else -> {}
                }
            }
        }
        viewModelScope.launch { store.preyPoints.collect { _preyPoints.value = it } }
        viewModelScope.launch { store.scores.collect { _scores.value = it } }
        viewModelScope.launch { store.gameEndsAt.collect { _gameEndsAt.value = it } }
        viewModelScope.launch { store.gameOver.collect { _gameOver.value = it } }
        viewModelScope.launch { store.connectionState.collect { _connectionState.value = it } }
    }
}
