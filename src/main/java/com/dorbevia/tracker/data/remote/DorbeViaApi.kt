/*
 * Declares the Retrofit endpoints for rooms, sign-in, admin account roles and the blacklist. Each
 * is a suspend function, so callers must run it inside a coroutine, and each path resolves against
 * the base URL of the Retrofit instance that builds this interface.
 */
package com.dorbevia.tracker.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

// ===== Retrofit 接口（与服务端 API 对话）=====
interface DorbeViaApi {

    @GET("api/rooms")
    suspend fun getRooms(): List<GameRoomDto>

    /**
     * The {id} placeholder is filled from the id argument, as in every other id-taking path here.
     */
    @GET("api/rooms/{id}")
    suspend fun getRoom(@Path("id") id: String): GameRoomDto

    @POST("api/rooms")
    suspend fun createRoom(@Body req: CreateRoomRequest): GameRoomDto

    /**
     * Returns nothing, so a non-2xx response surfaces only as a thrown HttpException.
     */
    @POST("api/rooms/{id}/start")
    suspend fun startRoom(@Path("id") id: String)

    @POST("api/rooms/{id}/stop")
    suspend fun stopRoom(@Path("id") id: String)

    @DELETE("api/rooms/{id}")
    suspend fun deleteRoom(@Path("id") id: String)

    @POST("api/auth/login")
    suspend fun login(@Body req: AuthRequest): AuthResponse

    @POST("api/auth/register")
    suspend fun register(@Body req: RegisterRequest): AuthResponse

    @GET("api/admin/accounts")
    suspend fun getAccounts(): List<UserDto>

    @POST("api/admin/accounts/{id}/role")
    suspend fun updateRole(@Path("id") id: String, @Body req: RoleRequest)

    @GET("api/blacklist")
    suspend fun getBlacklist(): List<BlacklistDto>

    @POST("api/blacklist")
    suspend fun addBlacklist(@Body req: AddBlacklistRequest)

    @DELETE("api/blacklist/{id}")
    suspend fun removeBlacklist(@Path("id") id: String)
}
