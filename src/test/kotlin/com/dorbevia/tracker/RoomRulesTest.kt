/*
 * Checks the room rules held by RoomViewModel, RoomSessionStore and RoomSocketClient under
 * Robolectric, against a MockWebServer. The lazily built view model points the app at the mock
 * server and logs in a super admin session. The server's dispatcher answers room start, room stop
 * and blacklist requests, and gives 404 to every other path. Tests write rooms, members and
 * location data into the shared store. They then idle the main looper, or poll with until(), so
 * the view model's flows catch up before each assertion. The two socket tests skip the view model
 * and talk to the server's WebSocket upgrade directly.
 */
package com.dorbevia.tracker

import android.location.Location
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.data.remote.RoomSocketClient
import com.dorbevia.tracker.data.remote.RoomSocketEvent
import com.dorbevia.tracker.di.NetworkModule
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.repository.AppRepository
import com.dorbevia.tracker.session.GnssInfo
import com.dorbevia.tracker.session.LocationSource
import com.dorbevia.tracker.session.LocationState
import com.dorbevia.tracker.session.RoomSessionStore
import com.dorbevia.tracker.ui.room.RoomViewModel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the room rests on, through RoomViewModel, RoomSessionStore and RoomSocketClient. */
@RunWith(AndroidJUnit4::class)
class RoomRulesTest {
    private val app get() = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
    private val json = NetworkModule.provideJson()
    private val client = NetworkModule.provideOkHttpClient()
    private val server = MockWebServer()
    /**
     * Read when each request arrives, so a test can change the start reply between calls, for
     * example 500 and then 409.
     */
    private var startStatus = 200
    /**
     * Shared by the test and the view model: tests write to it and the view model derives its
     * state from it.
     */
    private val store = RoomSessionStore()
    /**
     * Lazy, so the dispatcher replaces the mock server's response queue only once a test first
     * reads viewModel. The socket tests enqueue their upgrades on that queue before any such read.
     */
    private val viewModel by lazy {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/rooms/x/start" -> MockResponse().setResponseCode(startStatus)
                "/api/rooms/x/stop" -> MockResponse()
                "/api/blacklist" -> MockResponse().setBody("[]")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Set before the repository and its API are built from the client and JSON.
        System.setProperty("dorbevia.server", server.url("/").toString())
        val session = SessionManager(app).apply { token = "t"; saveLogin("u1", "猎狐队长", Role.SUPER_ADMIN) }
        val repository = AppRepository(NetworkModule.provideApi(client, json), session, client, json)
        // The "x" room id matches the /api/rooms/x paths the dispatcher answers.
        RoomViewModel(SavedStateHandle(mapOf("roomId" to "x")), repository, session, store, app)
    }

    @After
    fun tearDown() {
        // Cancels the view model's coroutines before the server goes away.
        viewModel.viewModelScope.cancel()
        server.shutdown()
    }

    /**
     * Polls for up to 5 s. Each round idles the main looper, so posted view-model work runs, then
     * checks the deadline and sleeps 50 ms. On timeout check throws IllegalStateException naming
     * what was awaited.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    /**
     * maxMembers is 2, so two members fill the room.
     */
    private fun room(mode: StartMode, startTime: Long? = null, status: String = "WAITING") =
        GameRoom("x", "x", "", 2, startMode = mode, startTime = startTime, status = status)

    private fun member(id: String, online: Boolean = true) = RoomMember(id, id, 39.9, 116.4, 0xFF000000, online)

    /**
     * Idles the looper once after setting the room, so the view model's reaction is assumed to
     * finish within that single pass.
     */
    private fun started(room: GameRoom): Boolean {
        store.setRoom(room)
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.gameStarted.value
    }

    @Test
    fun startsByEachModeAndStatusAndCountsDown() {
        // The room the view model loads itself (none here) lands before the store's rooms.
        until("loaded") { viewModel.blacklist.value.isEmpty() && server.requestCount >= 2 }
        val now = System.currentTimeMillis()
        // With b offline, the FULL check below fails even though there are two members for two
        // places.
        store.setMembers(listOf(member("a"), member("b", online = false)))
        assertFalse(started(room(StartMode.FULL)))
        // 90 500 ms ahead, less the few ms the test itself takes, still leaves 90 whole seconds.
        assertFalse(started(room(StartMode.TIME, now + 90_500)))
        assertEquals(90L, viewModel.remainingSeconds.value)
        // Once the start time has passed, the game starts and the countdown clears to null.
        assertTrue(started(room(StartMode.TIME, now - 1)))
        assertNull(viewModel.remainingSeconds.value)
        // A room that is not full and ENDED stays unstarted, RUNNING starts it whatever the member
        // count, and ENDED stops it again.
        assertFalse(started(room(StartMode.FULL, status = "ENDED")))
        assertTrue(started(room(StartMode.FULL, status = "RUNNING")))
        assertFalse(started(room(StartMode.FULL, status = "ENDED")))
        // In FULL_AND_TIME mode, being short of members or having a start time still ahead is each
        // enough to keep the game waiting.
        assertFalse(started(room(StartMode.FULL_AND_TIME, now + 60_000)))
        store.setMembers(listOf(member("a"), member("b")))
        assertFalse(started(room(StartMode.FULL_AND_TIME, now + 60_001)))
        assertTrue(started(room(StartMode.FULL_AND_TIME, now - 1)))
        // A full room meets FULL, so ENDED does not stop the game.
        assertTrue(started(room(StartMode.FULL, status = "ENDED")))
    }

    @Test
    fun hostStartCounts409AsStartedAndShowsOtherErrors() {
        startStatus = 500
        viewModel.startGame()
        until("error") { viewModel.errorMessage.value != null }
        assertFalse(viewModel.gameStarted.value)
        // A 409 on start counts as already started, unlike the 500 above, which only sets an
        // error.
        startStatus = 409
        viewModel.startGame()
        until("started") { viewModel.gameStarted.value }
    }

    @Test
    fun aHostStopHoldsWhileTheStartConditionStillHolds() {
        store.setMembers(listOf(member("a"), member("b")))
        // This is the same full RUNNING room that started the game in the previous test. Here the
        // host stop is what keeps it stopped.
        assertTrue(started(room(StartMode.FULL, status = "RUNNING")))
        viewModel.stopGame()
        until("stopped") { !viewModel.gameStarted.value }
        // The ticks that follow still see the cached RUNNING room, then the full ENDED one.
        Thread.sleep(1_500)
        // Even though the store still holds RUNNING and the room is full, the stop stays in force.
        // A full ENDED room, which starts the game when no stop was sent, stays unstarted here
        // too.
        assertFalse(viewModel.gameStarted.value)
        assertFalse(started(room(StartMode.FULL, status = "ENDED")))
    }

    @Test
    fun aFailedBlacklistChangeShowsInTheSnackbar() {
        // The dispatcher gives the removal no success response, so it is expected to fail and set
        // errorMessage.
        viewModel.removeFromBlacklist("b1")
        until("error") { viewModel.errorMessage.value != null }
    }

    @Test
    fun locationStateAndSourceFollowTheFixes() {
        val now = System.currentTimeMillis()
        fun status(what: String, check: (com.dorbevia.tracker.session.LocationStatus) -> Boolean) =
            until(what) { check(viewModel.locationStatus.value) }
        // Disabled shows DISABLED. Re-enabled with no fix yet shows SEARCHING with an UNKNOWN
        // source.
        store.setProviderEnabled(false)
        status("disabled") { it.state == LocationState.DISABLED }
        store.setProviderEnabled(true)
        status("searching") { it.state == LocationState.SEARCHING && it.source == LocationSource.UNKNOWN }
        // Twelve satellites seen and seven used, three BeiDou and four GPS, plus fresh satellite
        // and overall fixes, give FIXED. The detail lists both constellation counts.
        store.setGnss(GnssInfo(total = 12, usedInFix = 7, beidou = 3, gps = 4))
        store.setLastSatFixMs(now)
        store.setLastFixTimeMs(now)
        status("fixed by satellites") {
            it.state == LocationState.FIXED && it.sourceDetail == "北斗 3 · GPS 4" && it.satelliteTotal == 12 && it.satelliteUsed == 7
        }
        // A newer network fix does not override a fresh satellite fix. With no constellation data,
        // the detail falls back to the unknown-constellation text.
        store.setGnss(GnssInfo())
        store.setLastNetFixMs(now + 1)
        status("recent satellite fix sticks") { it.source == LocationSource.SATELLITE && it.sourceDetail == "卫星（星座未知）" }
        // With a satellite fix 30 s old, a network fix at 30 m accuracy still counts as SATELLITE,
        // while one at 80 m turns NETWORK. The cut-off lies between those two values.
        store.setLastSatFixMs(now - 30_000)
        store.setLastAccuracyM(30f)
        status("accurate network fix") { it.source == LocationSource.SATELLITE }
        store.setLastAccuracyM(80f)
        status("network") { it.source == LocationSource.NETWORK && it.sourceDetail == "网络定位（基站/WiFi）" }
        // A last fix 20 s old turns the state to LOST.
        store.setLastFixTimeMs(now - 20_000)
        status("lost") { it.state == LocationState.LOST }
    }

    @Test
    fun blipsMeasureFromSelfAndTurnTheShortWay() {
        store.setSelfLocation(Location("gps").apply { latitude = 39.9; longitude = 116.4 })
        until("self") { viewModel.selfLocation.value != null }
        // 100 m north uses 111 320 m per degree of latitude, so the expected result is a distance
        // of 100 m and a bearing of 0°.
        val north = RoomMember("n", "北", 39.9 + 100 / 111_320.0, 116.4, 0xFF000000)
        // Blips keep the input order, and the member with id "self" is the one flagged isSelf.
        val blips = viewModel.buildBlips(listOf(north, member("self")))
        assertEquals(100.0, blips[0].distanceM, 0.5)
        assertEquals(0.0, blips[0].bearingDeg, 0.1)
        assertTrue(blips[1].isSelf && !blips[0].isSelf)

        // 98.5 m north and 17.4 m west, with longitude scaled by cos(latitude). atan2(-17.4, 98.5)
        // is about -10°, so the bearing is 350°, and the distance is about 100 m.
        val west = north.copy(latitude = 39.9 + 98.5 / 111_320.0, longitude = 116.4 - 17.4 / (111_320.0 * Math.cos(Math.toRadians(39.9))))
        store.setMembers(listOf(west))
        until("first frame") { viewModel.displayedBlips.value.isNotEmpty() }
        assertEquals(350.0, viewModel.displayedBlips.value[0].bearingDeg, 0.5)
        // The mirror point east lies at 10°. Turning the short way from 350° passes through 360°,
        // so the displayed bearing rises above 350 instead of falling back through 180. The
        // accepted range up to 370.5 allows for unwrapped angles.
        val east = west.copy(longitude = 116.4 + 17.4 / (111_320.0 * Math.cos(Math.toRadians(39.9))))
        store.setMembers(listOf(east))
        until("moving") { viewModel.displayedBlips.value[0].bearingDeg !in 349.5..350.5 }
        assertTrue(viewModel.displayedBlips.value[0].bearingDeg in 350.5..370.5)
    }

    @Test
    fun socketClientTurnsEachMessageIntoAnEvent() {
        val room = """{"id":"x","name":"x","description":"","maxMembers":2,"startMode":"FULL"}"""
        val members = """[{"id":"u1","nickname":"a","latitude":1.0,"longitude":2.0,"avatarColor":1}]"""
        val score = """{"userId":"u1","nickname":"a","points":10}"""
        // Eleven messages. The untyped message with room and members still parses as State, while
        // "not json" and the unknown type yield no event. That leaves nine events, plus Opened,
        // which is why take(10) is used below.
        val messages = listOf(
            """{"type":"state","room":$room,"members":$members}""",
            """{"room":$room,"members":[]}""",
            "not json",
            """{"type":"mystery"}""",
            """{"type":"game_over","ranking":[$score],"reason":"结束"}""",
            """{"type":"scores","scores":[$score]}""",
            """{"type":"prey_claimed","pointId":"p1","by":["u1"],"scores":[$score]}""",
            """{"type":"prey","points":[{"id":"p1","lat":1.0,"lon":2.0}]}""",
            """{"type":"kicked","memberId":"m1"}""",
            """{"type":"started"}""",
            """{"type":"stopped"}""",
        )
        // Sends every message as soon as the socket opens. It answers the client's close with a
        // normal 1000 close.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { messages.forEach(webSocket::send) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val socket = RoomSocketClient(client, server.url("/ws").toString(), json)
        // take(10) ends collection after the last expected event. The timeout bounds the wait if
        // fewer arrive.
        val events = runBlocking { withTimeout(10_000) { socket.connect().take(10).toList() } }
        assertEquals(RoomSocketEvent.Opened, events[0])
        assertEquals(listOf("u1"), (events[1] as RoomSocketEvent.State).members.map { it.id })
        assertTrue((events[2] as RoomSocketEvent.State).members.isEmpty())
        assertEquals("结束", (events[3] as RoomSocketEvent.GameOver).reason)
        assertEquals(10, (events[4] as RoomSocketEvent.Scores).scores.single().points)
        // prey_claimed comes through as a Scores event carrying its scores.
        assertEquals(10, (events[5] as RoomSocketEvent.Scores).scores.single().points)
        assertEquals("p1", (events[6] as RoomSocketEvent.Prey).points.single().id)
        assertEquals(RoomSocketEvent.Kicked("m1"), events[7])
        assertEquals(listOf(RoomSocketEvent.Started, RoomSocketEvent.Stopped), events.drop(8))
    }

    @Test
    fun anEarlierConnectEndingLeavesTheNewestSocketOpen() = runBlocking {
        val received = LinkedBlockingQueue<String>()
        // One upgrade is enqueued for each of the two connects.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { received += text }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            }))
        }
        val socket = RoomSocketClient(client, server.url("/ws").toString(), json)
        /** Collects a new connect() and returns once its socket is open. */
        suspend fun CoroutineScope.open(): Job {
            val opened = CompletableDeferred<Unit>()
            return launch(Dispatchers.IO) { socket.connect().collect { if (it == RoomSocketEvent.Opened) opened.complete(Unit) } }
                .also { withTimeout(10_000) { opened.await() } }
        }
        val first = open()
        val second = open()
        // Ending the first collection must not close the second socket, so the location sent next
        // has to reach the server through it.
        first.cancelAndJoin()
        socket.sendLocation(1.0, 2.0)
        assertNotNull(received.poll(10, TimeUnit.SECONDS))
        // runBlocking waits for its children, so the second collector must be cancelled for the
        // test to return.
        second.cancel()
    }
}
