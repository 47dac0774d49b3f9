package com.dorbevia.tracker.di

import com.dorbevia.tracker.data.remote.DorbeViaApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The game server's HTTP base URL, read by Retrofit and by the room WebSocket. It is the stand-in on
 * this machine unless the system property dorbevia.server names another.
 */
val serverBaseUrl: String
    get() = System.getProperty("dorbevia.server") ?: "http://127.0.0.1:8080/"

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient()

    @Provides
    @Singleton
    fun provideApi(client: OkHttpClient, json: Json): DorbeViaApi = Retrofit.Builder()
        .baseUrl(serverBaseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DorbeViaApi::class.java)
}
