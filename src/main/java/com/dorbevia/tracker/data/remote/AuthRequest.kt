/*
 * JSON body sending a phone number and password to the server.
 */
package com.dorbevia.tracker.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(val phone: String, val password: String)
