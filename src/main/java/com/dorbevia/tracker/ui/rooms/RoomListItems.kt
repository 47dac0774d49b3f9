/*
 * Builds the lazy-list content for rooms: applied to a LazyListScope, it emits one RoomCard per
 * room in the current State list, with delete permission and delete calls going to the view model.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dorbevia.tracker.model.GameRoom

internal fun roomListItems(
    rooms: State<List<GameRoom>>,
    vm: RoomListViewModel,
    onRoomClick: (String) -> Unit,
) = RoomListItems(rooms, vm, onRoomClick)

internal class RoomListItems(
    private val rooms: State<List<GameRoom>>,
    private val vm: RoomListViewModel,
    private val onRoomClick: (String) -> Unit,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        // The list is read once per invocation, so the count and index lookups use the same
        // snapshot.
        val list = rooms.value
        scope.items(
            count = list.size,
        ) { index ->
            val room = list[index]
            RoomCard(
                room = room,
                canDelete = vm.canDeleteRoom(room),
                onClick = remember(onRoomClick, room) { { onRoomClick(room.id) } },
                onDelete = { vm.deleteRoom(room.id) },
            )
        }
    }
}
