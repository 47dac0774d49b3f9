/*
 * Serializable payload of phone and password, with nickname optional and null by default.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val phone: String,
    val password: String,
    val nickname: String? = null,
)
