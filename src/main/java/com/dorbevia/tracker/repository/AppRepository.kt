/*
 * Wraps the remote API and the room WebSocket behind suspend calls that never throw: failures
 * become null, an empty list or a failed Result. login and register store the returned token in
 * SessionManager, and connectRoom reads that token into its socket URL, so a session must exist
 * before connecting. connectRoom keeps the live socket in a field that reportLocation writes to
 * and disconnectRoom closes and clears.
 */
package com.dorbevia.tracker.repository

import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.data.remote.AddBlacklistRequest
import com.dorbevia.tracker.data.remote.AuthRequest
import com.dorbevia.tracker.data.remote.CreateRoomRequest
import com.dorbevia.tracker.data.remote.DorbeViaApi
import com.dorbevia.tracker.data.remote.RegisterRequest
import com.dorbevia.tracker.data.remote.RoleRequest
import com.dorbevia.tracker.data.remote.RoomSocketClient
import com.dorbevia.tracker.data.remote.toDomain
import com.dorbevia.tracker.di.serverBaseUrl
import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.model.UserAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

@Singleton
class AppRepository @Inject constructor(
    private val api: DorbeViaApi,
    private val sessionManager: SessionManager,
    private val okHttpClient: OkHttpClient,
    private val json: Json
) {
    /**
     * Holds only the most recent connectRoom client; null before any connection and after
     * disconnectRoom.
     */
    private var socket: RoomSocketClient? = null

    /**
     * The token is saved only when the API call returns. Any thrown error, network or parsing,
     * yields null, so callers cannot tell bad credentials from a failed request.
     */
    suspend fun login(phone: String, password: String): UserAccount? {
        return try {
            val resp = api.login(AuthRequest(phone, password))
            sessionManager.token = resp.token
            resp.user.toDomain()
        } catch (t: Throwable) { null }
    }

    suspend fun register(phone: String, password: String, nickname: String?): UserAccount? {
        return try {
            val resp = api.register(RegisterRequest(phone, password, nickname))
            sessionManager.token = resp.token
            resp.user.toDomain()
        } catch (t: Throwable) { null }
    }

    /**
     * Failures collapse to an empty list, which looks the same as a server with no rooms. getRoom
     * returns null both when the room is absent and when the call fails.
     */
    suspend fun getRooms(): List<GameRoom> = try { api.getRooms().map { it.toDomain() } } catch (t: Throwable) { emptyList() }
    suspend fun getRoom(roomId: String): GameRoom? = try { api.getRoom(roomId)?.toDomain() } catch (t: Throwable) { null }

    suspend fun getAccounts(): List<UserAccount> = try { api.getAccounts().map { it.toDomain() } } catch (t: Throwable) { emptyList() }
    suspend fun createRoom(
        name: String,
        description: String,
        maxMembers: Int,
        maxDistance: Int,
        startMode: StartMode,
        startTime: Long?,
        ownerId: String,
        ownerName: String,
        fenceRadius: Double? = null,
        fencePolygon: String? = null
    ): GameRoom? = try {
        api.createRoom(CreateRoomRequest(name, description, maxMembers, maxDistance, startMode, startTime, ownerId, ownerName, fenceRadius, fencePolygon)).toDomain()
    } catch (t: Throwable) {
        null
    }
    /**
     * Returns Result, as deleteRoom does, so callers can tell whether the role changed. The same
     * holds for the blacklist add and remove calls.
     */
    suspend fun updateAccountRole(userId: String, role: com.dorbevia.tracker.model.Role): Result<Unit> =
        runCatching { api.updateRole(userId, RoleRequest(role)) }

    suspend fun getBlacklist(): List<BlacklistEntry> = try { api.getBlacklist().map { it.toDomain() } } catch (t: Throwable) { emptyList() }
    suspend fun addBlacklist(nickname: String, userId: String?, reason: String?): Result<Unit> = runCatching { api.addBlacklist(AddBlacklistRequest(nickname, userId, reason)) }
    suspend fun removeBlacklist(id: String): Result<Unit> = runCatching { api.removeBlacklist(id) }

    fun connectRoom(roomId: String, lat: Double, lon: Double, spectator: Boolean = false): kotlinx.coroutines.flow.Flow<com.dorbevia.tracker.data.remote.RoomSocketEvent> {
        // The token is read at connect time, so a later login does not change an open socket's
        // URL.
        val token = sessionManager.token
        // WebSocket URL derived from the HTTP base URL
        val url = serverBaseUrl.replace("https://", "wss://").replace("http://", "ws://") +
                "ws/room/$roomId?token=$token&lat=$lat&lon=$lon&spectator=${if (spectator) "1" else "0"}"
        val client = RoomSocketClient(okHttpClient, url, json)
        // The new client replaces the field without closing any earlier one.
        socket = client
        return client.connect()
    }

    /**
     * This is a no-op when no room is connected, and send errors are discarded.
     */
    fun reportLocation(lat: Double, lon: Double, mock: Boolean = false) {
        try { socket?.sendLocation(lat, lon, mock) } catch (t: Throwable) { }
    }

    /**
     * Clearing the field after close makes later reportLocation calls do nothing until the next
     * connectRoom.
     */
    fun disconnectRoom() { socket?.close(); socket = null }

    /**
     * Unlike the list getters, these room actions keep the thrown error in Result.failure so
     * callers can report why it failed.
     */
    suspend fun deleteRoom(roomId: String): Result<Unit> {
        return try {
            api.deleteRoom(roomId)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    suspend fun startRoom(roomId: String): Result<Unit> {
        return try {
            api.startRoom(roomId)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    suspend fun stopRoom(roomId: String): Result<Unit> {
        return try {
            api.stopRoom(roomId)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

}
