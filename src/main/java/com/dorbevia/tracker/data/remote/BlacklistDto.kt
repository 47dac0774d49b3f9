/*
 * Carries one blacklist entry, an id and a nickname, through kotlinx serialization.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlacklistDto(val id: String, val nickname: String)
