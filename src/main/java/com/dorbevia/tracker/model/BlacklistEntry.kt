/*
 * Immutable id-and-nickname pair; data class gives value equality and copy.
 */
package com.dorbevia.tracker.model

data class BlacklistEntry(val id: String, val nickname: String)
