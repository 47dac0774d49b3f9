/*
 * Names navigation routes, where ROOM holds a roomId placeholder.
 */
package com.dorbevia.tracker.ui.navigation

object Route {
    const val LOGIN = "login"
    const val ROOMS = "rooms"
    const val USERS = "users"
    const val ROOM = "room/{roomId}"
    const val TRACK = "track"

    const val ARG_ROOM_ID = "roomId"

    /**
     * Fills ROOM's placeholder: room("42") gives "room/42".
     */
    fun room(id: String): String = "room/$id"
}
