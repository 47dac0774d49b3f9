/*
 * JSON body for a blacklist addition; userId and reason are left out when null, as defaults aren't
 * encoded.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AddBlacklistRequest(val nickname: String, val userId: String? = null, val reason: String? = null)
