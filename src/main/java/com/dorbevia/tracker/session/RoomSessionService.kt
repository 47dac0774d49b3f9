/*
 * Runs a foreground location session for one room: coroutine loops on a shared IO scope feed
 * smoothed fixes, GNSS status and the location-switch state into RoomSessionStore, keep a room
 * socket connected with retries, and report the position once it has moved far enough.
 * onStartCommand starts the loops once per room id and cancels them when the id changes, while
 * onDestroy cancels them, disconnects the room and clears the store. The socket and reporting
 * loops read the latest self location written by the GPS loop. The reporting threshold depends on
 * the room data that the socket loop stores. Callers use start, which sets spectatorMode before
 * the intent is delivered, and stop.
 */
package com.dorbevia.tracker.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.data.remote.RoomSocketEvent
import com.dorbevia.tracker.data.remote.toDomain
import com.dorbevia.tracker.location.LocationProvider
import com.dorbevia.tracker.repository.AppRepository
import com.dorbevia.tracker.util.GeoUtils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 前台服务：定位采集与平滑、房间连接与位置上报。
 */
@AndroidEntryPoint(Service::class)
class RoomSessionService : Hilt_RoomSessionService() {

    @Inject lateinit var store: RoomSessionStore
    @Inject lateinit var locationProvider: LocationProvider
    @Inject lateinit var repository: AppRepository
    @Inject lateinit var sessionManager: SessionManager

    /**
     * SupervisorJob keeps one failing loop from cancelling the others, so a room switch can cancel
     * the loop jobs one by one without cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var roomId: String = ""
    private var running = false
    /**
     * Holds the job of each started loop, and is emptied after cancelling so that a start for a
     * new room begins with an empty list.
     */
    private val loops = mutableListOf<Job>()

    /**
     * These stay null until the first fix, which smooth then takes as it is.
     */
    private var smoothLat: Double? = null
    private var smoothLon: Double? = null
    /**
     * This is the point of the last report sent by startReporting, and it starts at the default
     * coordinates, so the first fix is measured against those.
     */
    private var lastReportLat = DEFAULT_LAT
    private var lastReportLon = DEFAULT_LON

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives an empty id, and the service then stops itself without
        // asking to be restarted.
        val id = intent?.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        if (id.isBlank()) { stopSelf(); return START_NOT_STICKY }
        // A repeat start for the same room keeps the loops already running instead of starting
        // duplicates.
        if (running && id == roomId) return START_STICKY
        // Switching to another room cancels every loop of the old room and clears its state before
        // new loops start, so two rooms never report at once and no old game shows in the new one.
        if (running) { loops.forEach { it.cancel() }; loops.clear(); store.clear() }
        roomId = id
        running = true
        // startForeground runs on every new room start, which a service launched through
        // startForegroundService must do.
        startForegroundCompat()
        startGps()
        startGnss()
        startProviderWatch()
        startSocket()
        startReporting()
        return START_STICKY
    }

    override fun onDestroy() {
        loops.forEach { it.cancel() }
        loops.clear()
        running = false
        // The whole scope is cancelled as well, and then the room connection and the store are
        // torn down.
        scope.cancel()
        repository.disconnectRoom()
        store.clear()
        super.onDestroy()
    }

    private fun startForegroundCompat() {
        createChannel()
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above the location service type is passed explicitly, and older
            // versions use the two-argument call.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so repeated starts create it only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "房间会话", NotificationManager.IMPORTANCE_LOW).apply {
            description = "游戏进行中，持续上报定位并保持在线"
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("猎狐定位进行中")
            .setContentText("正在保持在线并上报位置")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

    // 采集定位：平滑后写入 store，并按来源（网络 / 卫星）记录定位时刻与精度。
    private fun startGps() {
        loops += scope.launch {
            try {
                // Each fix is smoothed and a copy with the smoothed coordinates is stored, so the
                // incoming Location is left unchanged, while the provider and accuracy are read
                // from the raw fix.
                locationProvider.observeLocations().collect { location ->
                    val (lat, lon) = smooth(location.latitude, location.longitude)
                    val copy = Location(location).apply { latitude = lat; longitude = lon }
                    store.setSelfLocation(copy)
                    store.setHasRealGps(true)
                    val now = System.currentTimeMillis()
                    store.setLastFixTimeMs(now)
                    // Any provider other than the network one counts as a satellite fix here.
                    if (location.provider == LocationManager.NETWORK_PROVIDER) {
                        store.setLastNetFixMs(now)
                    } else {
                        store.setLastSatFixMs(now)
                    }
                    if (location.hasAccuracy()) store.setLastAccuracyM(location.accuracy)
                }
            } catch (t: Throwable) {
                // A failure ends only this loop, the other loops keep running, and no restart is
                // attempted.
                Log.e(TAG, "GPS 采集失败", t)
            }
        }
    }

    // 订阅 GNSS 状态并写入 store。
    private fun startGnss() {
        loops += scope.launch {
            try {
                locationProvider.observeGnssStatus().collect { info ->
                    store.setGnss(info)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "GNSS 状态订阅失败", t)
            }
        }
    }

    // 定时轮询系统定位开关状态。
    private fun startProviderWatch() {
        loops += scope.launch {
            while (isActive) {
                // Polled once per second, so a change of the system location switch reaches the
                // store within about that time.
                store.setProviderEnabled(locationProvider.isLocationEnabled())
                delay(PROVIDER_WATCH_MS)
            }
        }
    }

    // 判断定位是否来自模拟 Provider。
    // API 31+ 用 Location.isMock()，更早用 isFromMockProvider()。
    private fun isMockLocation(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
        else @Suppress("DEPRECATION") location.isFromMockProvider

    // 指数平滑：首个点直接采用。
    private fun smooth(lat: Double, lon: Double): Pair<Double, Double> {
        // With SMOOTH_ALPHA 0.25, a previous 40.0000 and a new 40.0008 give 40.0002, a quarter of
        // the way to the new value, and latitude and longitude are smoothed separately.
        val sLat = smoothLat?.let { it + (lat - it) * SMOOTH_ALPHA } ?: lat
        val sLon = smoothLon?.let { it + (lon - it) * SMOOTH_ALPHA } ?: lon
        smoothLat = sLat
        smoothLon = sLon
        return sLat to sLon
    }

    // 房间连接：断开后延迟重连，持续消费事件更新 store。
    private fun startSocket() {
        loops += scope.launch {
            while (isActive) {
                // Each connection attempt sends the latest stored position, or the default
                // coordinates when there is no fix yet.
                val location = store.selfLocation.value
                val lat = location?.latitude ?: DEFAULT_LAT
                val lon = location?.longitude ?: DEFAULT_LON
                // RECONNECTING is set before every attempt, the first one included, and it stays
                // until an Opened event arrives.
                store.setConnectionState(ConnectionState.RECONNECTING)
                try {
                    repository.connectRoom(roomId, lat, lon, spectatorMode).collect { event ->
                        when (event) {
                            is RoomSocketEvent.Opened -> {
                                store.setConnectionState(ConnectionState.CONNECTED)
                                // On open the current position is sent at once instead of waiting
                                // for the next report tick, and nothing is sent when there is no
                                // fix yet.
                                location?.let {
                                    repository.reportLocation(
                                        it.latitude,
                                        it.longitude,
                                        mock = isMockLocation(it),
                                    )
                                }
                            }
                            is RoomSocketEvent.State -> {
                                store.setRoom(event.room.toDomain())
                                store.setMembers(event.members.map { dto ->
                                    val member = dto.toDomain()
                                    // The member whose id matches the signed-in user gets the id
                                    // "self", so the own entry can be told apart in the store.
                                    if (member.id == sessionManager.getUserId()) member.copy(id = "self") else member
                                })
                                store.setGameEndsAt(event.gameEndsAt)
                            }
                            is RoomSocketEvent.Started -> store.emit(RoomSessionEvent.Started)
                            is RoomSocketEvent.Stopped -> store.emit(RoomSessionEvent.Stopped)
                            is RoomSocketEvent.Kicked -> store.emit(RoomSessionEvent.Kicked(event.memberId))
                            is RoomSocketEvent.Prey -> store.setPreyPoints(event.points)
                            is RoomSocketEvent.Scores -> store.setScores(event.scores)
                            is RoomSocketEvent.GameOver ->
                                store.setGameOver(GameOverResult(event.ranking, event.reason))
                            else -> store.setConnectionState(ConnectionState.RECONNECTING)
                        }
                    }
                } catch (_: Throwable) {
                    // 忽略，进入重连
                }
                // This is reached after the event flow completes or throws, so a connection that
                // keeps failing is retried with a 3 s pause between attempts.
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    private fun startReporting() {
        loops += scope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 500 ms after start, and a tick
                // with no fix yet is skipped.
                delay(REPORT_INTERVAL_MS)
                val location = store.selfLocation.value ?: continue
                val lat = location.latitude
                val lon = location.longitude
                val moved = GeoUtils.distanceMeters(lastReportLat, lastReportLon, lat, lon)
                // A report is sent only after a move of at least minReportMeters from the last
                // reported point; with a 1000 m room that is 5 m, so jitter below that is not
                // sent.
                if (moved >= minReportMeters()) {
                    repository.reportLocation(lat, lon, mock = isMockLocation(location))
                    // The reference point moves only when a report is sent, so slow drift adds up
                    // until it passes the threshold.
                    lastReportLat = lat
                    lastReportLon = lon
                }
            }
        }
    }

    // 最小上报位移（米）：房间最大距离的 0.5%，不低于 2 米。
    private fun minReportMeters(): Double {
        // For example, maxDistance 1000 gives 5 m, maxDistance 200 gives 1 m, which is raised to
        // the 2 m floor, and 1000 is used while there is no room yet.
        val maxDist = (store.room.value?.maxDistance ?: 1000).toDouble()
        return (maxDist * 0.005).coerceAtLeast(2.0)
    }

    companion object {
        private const val TAG = "RoomSessionService"
        private const val CHANNEL_ID = "room_session"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_ROOM_ID = "room_id"
        private const val REPORT_INTERVAL_MS = 500L
        private const val RECONNECT_DELAY_MS = 3000L
        private const val PROVIDER_WATCH_MS = 1000L
        private const val SMOOTH_ALPHA = 0.25
        private const val DEFAULT_LAT = 39.9042
        private const val DEFAULT_LON = 116.4074

        /**
         * The socket loop reads this on each connect attempt, so the value from the latest start
         * call applies to every later reconnect.
         */
        var spectatorMode: Boolean = false

        /**
         * A second call for a room that is already running only updates spectatorMode, and the
         * next reconnect picks that change up.
         */
        fun start(context: Context, roomId: String, spectator: Boolean = false) {
            spectatorMode = spectator
            val intent = Intent(context, RoomSessionService::class.java).putExtra(EXTRA_ROOM_ID, roomId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * stopService leads to onDestroy, which cancels the loops, disconnects the room and clears
         * the store.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RoomSessionService::class.java))
        }
    }
}
