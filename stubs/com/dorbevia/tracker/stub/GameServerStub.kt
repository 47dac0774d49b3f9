/*
 * Stand-in for the game server, which is not part of this project: a plain in-memory server on
 * okhttp3 MockWebServer. It answers every DorbeViaApi call and the room WebSocket from what it was
 * sent, keeping its data in data.FakeDataSource. It is not a rebuilt server.
 * Run: see README ("The stand-in game server").
 */
package com.dorbevia.tracker.stub

import com.dorbevia.tracker.data.FakeDataSource
import com.dorbevia.tracker.data.remote.AddBlacklistRequest
import com.dorbevia.tracker.data.remote.AuthRequest
import com.dorbevia.tracker.data.remote.AuthResponse
import com.dorbevia.tracker.data.remote.BlacklistDto
import com.dorbevia.tracker.data.remote.ClientLocation
import com.dorbevia.tracker.data.remote.CreateRoomRequest
import com.dorbevia.tracker.data.remote.GameRoomDto
import com.dorbevia.tracker.data.remote.PreyPointDto
import com.dorbevia.tracker.data.remote.RegisterRequest
import com.dorbevia.tracker.data.remote.RoleRequest
import com.dorbevia.tracker.data.remote.RoomMemberDto
import com.dorbevia.tracker.data.remote.ScoreDto
import com.dorbevia.tracker.data.remote.ServerGameOver
import com.dorbevia.tracker.data.remote.ServerKicked
import com.dorbevia.tracker.data.remote.ServerPrey
import com.dorbevia.tracker.data.remote.ServerPreyClaimed
import com.dorbevia.tracker.data.remote.ServerStarted
import com.dorbevia.tracker.data.remote.ServerState
import com.dorbevia.tracker.data.remote.ServerStopped
import com.dorbevia.tracker.data.remote.UserDto
import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.UserAccount
import com.dorbevia.tracker.util.GeoUtils
import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class GameServerStub : Dispatcher() {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = MockWebServer().also { it.dispatcher = this }
    private val lock = Any()
    private val tokens = mutableMapOf<String, String>()          // token -> account id
    private val status = mutableMapOf<String, String>()          // room id -> WAITING / RUNNING / ENDED
    private val endsAt = mutableMapOf<String, Long>()
    private val anchors = mutableMapOf<String, Pair<Double, Double>>()
    private val prey = mutableMapOf<String, MutableList<PreyPointDto>>()
    private val scores = mutableMapOf<String, MutableMap<String, Int>>()
    private val conns = mutableListOf<Conn>()
    private var preySeq = 0
    private var blacklistSeq = 0

    private class Conn(val ws: WebSocket, val roomId: String, val user: UserAccount, var lat: Double, var lon: Double, val spectator: Boolean)

    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    /** Breaks every room socket, as a network failure would; a peer notices at its next message. */
    fun dropConnections() = synchronized(lock) { conns.toList() }
        .forEach { (it.ws as RealWebSocket).failWebSocket(IOException("dropped"), null) }

    fun stop() {
        synchronized(lock) { conns.toList() }.forEach { it.ws.close(1001, null) }
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
        val url = request.requestUrl!!
        val path = url.pathSegments
        val body = request.body.readUtf8()
        val route = "${request.method} /" + path.joinToString("/")
        when {
            route == "POST /api/auth/login" -> {
                val req = json.decodeFromString<AuthRequest>(body)
                val user = FakeDataSource.accounts.find { it.phone == req.phone && it.password == req.password }
                    ?: return@synchronized MockResponse().setResponseCode(401)
                ok(AuthResponse(issueToken(user), user.toDto()))
            }
            route == "POST /api/auth/register" -> {
                val req = json.decodeFromString<RegisterRequest>(body)
                if (FakeDataSource.accounts.any { it.phone == req.phone }) return@synchronized MockResponse().setResponseCode(409)
                val user = UserAccount(
                    "u${FakeDataSource.accounts.size + 1}", req.phone, req.password,
                    req.nickname ?: "玩家${req.phone.takeLast(4)}", Role.PLAYER,
                )
                FakeDataSource.addAccount(user)
                ok(AuthResponse(issueToken(user), user.toDto()))
            }
            route == "GET /api/rooms" -> ok(FakeDataSource.rooms.map { it.toDto() })
            route == "POST /api/rooms" -> {
                val req = json.decodeFromString<CreateRoomRequest>(body)
                val room = GameRoom(
                    FakeDataSource.nextRoomId(), req.name, req.description, req.maxMembers, req.maxDistance,
                    req.startMode, req.startTime, req.ownerId, req.ownerName, fenceRadius = req.fenceRadius,
                    fencePolygon = req.fencePolygon,
                )
                FakeDataSource.addRoom(room)
                ok(room.toDto())
            }
            path.size >= 3 && path[0] == "api" && path[1] == "rooms" -> {
                val room = FakeDataSource.rooms.find { it.id == path[2] }
                    ?: return@synchronized MockResponse().setResponseCode(404)
                when ("${request.method} ${path.getOrNull(3)}") {
                    "GET null" -> ok(room.toDto())
                    "DELETE null" -> { FakeDataSource.removeRoom(room.id); MockResponse() }
                    "POST start" -> startGame(room)
                    "POST stop" -> stopGame(room)
                    else -> MockResponse().setResponseCode(404)
                }
            }
            route == "GET /api/admin/accounts" -> ok(FakeDataSource.accounts.map { it.toDto() })
            route.startsWith("POST /api/admin/accounts/") && path.last() == "role" -> {
                val id = path[3]
                if (FakeDataSource.accounts.none { it.id == id }) return@synchronized MockResponse().setResponseCode(404)
                FakeDataSource.updateAccountRole(id, json.decodeFromString<RoleRequest>(body).role)
                MockResponse()
            }
            route == "GET /api/blacklist" -> ok(FakeDataSource.blacklist.map { BlacklistDto(it.id, it.nickname) })
            route == "POST /api/blacklist" -> {
                val req = json.decodeFromString<AddBlacklistRequest>(body)
                FakeDataSource.addToBlacklist(BlacklistEntry(req.userId ?: "b${++blacklistSeq}", req.nickname))
                kick(req.nickname)
                MockResponse()
            }
            route.startsWith("DELETE /api/blacklist/") -> { FakeDataSource.removeFromBlacklist(path[2]); MockResponse() }
            route.startsWith("GET /ws/room/") -> openSocket(path[2], url.queryParameter("token"),
                url.queryParameter("lat")?.toDoubleOrNull(), url.queryParameter("lon")?.toDoubleOrNull(),
                url.queryParameter("spectator") == "1")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun issueToken(user: UserAccount) = UUID.randomUUID().toString().also { tokens[it] = user.id }

    private inline fun <reified T> ok(value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(value))

    private fun openSocket(roomId: String, token: String?, lat: Double?, lon: Double?, spectator: Boolean): MockResponse {
        val user = FakeDataSource.accounts.find { it.id == tokens[token] }
        if (user == null || lat == null || lon == null || FakeDataSource.rooms.none { it.id == roomId }) {
            return MockResponse().setResponseCode(401)
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = synchronized(lock) {
                conns += Conn(webSocket, roomId, user, lat, lon, spectator)
                anchors.getOrPut(roomId) { lat to lon }
                // One who joins a running game gets its start and its prey, as those present at the start did.
                if (status[roomId] == "RUNNING") {
                    webSocket.send(json.encodeToString(ServerStarted()))
                    webSocket.send(json.encodeToString(ServerPrey(points = prey[roomId].orEmpty())))
                }
                broadcastState(roomId)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val conn = conns.find { it.ws === webSocket } ?: return@synchronized
                val loc = runCatching { json.decodeFromString<ClientLocation>(text) }.getOrNull() ?: return@synchronized
                conn.lat = loc.lat
                conn.lon = loc.lon
                if (status[roomId] == "RUNNING" && !conn.spectator) claimPrey(conn)
                broadcastState(roomId)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = drop(webSocket)

            private fun drop(webSocket: WebSocket) = synchronized(lock) {
                if (conns.removeAll { it.ws === webSocket }) broadcastState(roomId)
            }
        })
    }

    private fun startGame(room: GameRoom): MockResponse {
        if (status[room.id] == "RUNNING") return MockResponse().setResponseCode(409)
        status[room.id] = "RUNNING"
        endsAt[room.id] = System.currentTimeMillis() + room.toDto().gameDurationMs
        scores[room.id] = mutableMapOf()
        prey[room.id] = MutableList(PREY_COUNT) { spawnPrey(room) }
        send(room.id, ServerStarted())
        send(room.id, ServerPrey(points = prey.getValue(room.id)))
        broadcastState(room.id)
        return MockResponse()
    }

    private fun stopGame(room: GameRoom): MockResponse {
        if (status[room.id] != "RUNNING") return MockResponse().setResponseCode(409)
        status[room.id] = "ENDED"
        endsAt.remove(room.id)
        prey.remove(room.id)
        send(room.id, ServerStopped())
        send(room.id, ServerGameOver(ranking = ranking(room.id), reason = "房主结束了游戏"))
        broadcastState(room.id)
        return MockResponse()
    }

    /** Every prey point within the room's claim radius of the player goes to that player. */
    private fun claimPrey(conn: Conn) {
        val room = FakeDataSource.rooms.find { it.id == conn.roomId } ?: return
        val dto = room.toDto()
        val points = prey[room.id] ?: return
        val claimed = points.filter { GeoUtils.distanceMeters(conn.lat, conn.lon, it.lat, it.lon) <= dto.claimRadiusM }
        if (claimed.isEmpty()) return
        val roomScores = scores.getOrPut(room.id) { mutableMapOf() }
        for (point in claimed) {
            points.remove(point)
            roomScores[conn.user.id] = (roomScores[conn.user.id] ?: 0) + POINTS_PER_PREY
            if (dto.preyRespawn) points += spawnPrey(room)
            send(room.id, ServerPreyClaimed(pointId = point.id, by = listOf(conn.user.id), scores = ranking(room.id)))
        }
        send(room.id, ServerPrey(points = points))
    }

    private fun spawnPrey(room: GameRoom): PreyPointDto {
        val (lat, lon) = anchors[room.id] ?: (DEFAULT_LAT to DEFAULT_LON)
        val dto = room.toDto()
        val bearing = Random.nextDouble(0.0, 2 * Math.PI)
        val dist = Random.nextDouble(dto.spawnMinDistM.toDouble(), (room.maxDistance / 2.0).coerceAtLeast(dto.spawnMinDistM + 1.0))
        return PreyPointDto(
            "p${++preySeq}",
            lat + dist * Math.cos(bearing) / 111_320.0,
            lon + dist * Math.sin(bearing) / (111_320.0 * Math.cos(Math.toRadians(lat))),
        ).also { println("prey ${it.id} in ${room.id} at ${it.lat},${it.lon}") }
    }

    /** Players of the room, highest score first; connected players without a score have 0. */
    private fun ranking(roomId: String): List<ScoreDto> {
        val roomScores = scores[roomId].orEmpty()
        val players = conns.filter { it.roomId == roomId && !it.spectator }.map { it.user }
        val ids = (roomScores.keys + players.map { it.id }).distinct()
        return ids.map { id ->
            ScoreDto(id, FakeDataSource.accounts.find { it.id == id }?.nickname ?: id, roomScores[id] ?: 0)
        }.sortedByDescending { it.points }
    }

    /** Blacklisting a player present in a room kicks it there; later states leave it out. */
    private fun kick(nickname: String) {
        for (room in FakeDataSource.rooms) {
            val member = members(room.id).find { it.nickname == nickname } ?: continue
            send(room.id, ServerKicked(memberId = member.id))
        }
    }

    private fun members(roomId: String): List<RoomMemberDto> {
        val room = FakeDataSource.rooms.find { it.id == roomId } ?: return emptyList()
        val connected = conns.filter { it.roomId == roomId && !FakeDataSource.isBlacklisted(it.user.nickname) }
        val (lat, lon) = anchors[roomId] ?: return emptyList()
        // One slot is left free for each player beyond the first, so a second player can fill the room.
        val generated = FakeDataSource.createMembers(roomId, "", lat, lon, room.maxMembers - 1).drop(1)
            .take((room.maxMembers - connected.size).coerceAtLeast(0))
        return connected.map {
            RoomMemberDto(it.user.id, it.user.nickname, it.lat, it.lon, colorOf(it.user.id), isSpectator = it.spectator)
        } + generated.map { RoomMemberDto(it.id, it.nickname, it.latitude, it.longitude, it.avatarColor) }
    }

    private fun broadcastState(roomId: String) {
        val room = FakeDataSource.rooms.find { it.id == roomId } ?: return
        send(roomId, ServerState(room = room.toDto(), members = members(roomId), gameEndsAt = endsAt[roomId]))
    }

    private inline fun <reified T> send(roomId: String, message: T) {
        val text = json.encodeToString(message)
        conns.filter { it.roomId == roomId }.forEach { it.ws.send(text) }
    }

    private fun GameRoom.toDto() = GameRoomDto(
        id, name, description, maxMembers, maxDistance, startMode, startTime, ownerId, ownerName,
        status = this@GameServerStub.status[id] ?: status, fenceRadius = fenceRadius, fencePolygon = fencePolygon,
    )

    private fun UserAccount.toDto() = UserDto(id, phone, nickname, role, colorOf(id))

    private fun colorOf(id: String) = COLORS[Math.floorMod(id.hashCode(), COLORS.size)]

    companion object {
        private const val PREY_COUNT = 5
        private const val POINTS_PER_PREY = 10
        private const val DEFAULT_LAT = 39.9042
        private const val DEFAULT_LON = 116.4074
        private val COLORS = listOf(0xFF66BB6AL, 0xFF42A5F5L, 0xFFFFA726L, 0xFFEC407AL)

        /** Starts the stand-in on 127.0.0.1 at the given port (8080 by default) and keeps it running. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = GameServerStub().start(args.firstOrNull()?.toInt() ?: 8080)
            println("stand-in game server listening at $url")
            Thread.currentThread().join()
        }
    }
}
