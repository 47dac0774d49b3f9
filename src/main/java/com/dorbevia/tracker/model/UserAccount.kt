/*
 * Account record with phone, password and nickname; role defaults to PLAYER.
 */
package com.dorbevia.tracker.model

data class UserAccount(
    val id: String,
    val phone: String,
    val password: String,
    val nickname: String,
    val role: Role = Role.PLAYER
)
