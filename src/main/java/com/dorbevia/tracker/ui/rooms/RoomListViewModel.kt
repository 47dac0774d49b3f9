/*
 * Holds the room list screen's state: rooms and accounts loaded once at construction, role-based
 * permission checks and a nullable error message. Create and delete run in viewModelScope and then
 * refetch the rooms. Failures set the error message, which stays until clearErrorMessage is
 * called.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.model.UserAccount
import com.dorbevia.tracker.repository.AppRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RoomListViewModel @Inject constructor(
    private val repository: AppRepository,
    val sessionManager: SessionManager
) : ViewModel() {

    private val _rooms = MutableStateFlow<List<GameRoom>>(emptyList())
    val rooms: StateFlow<List<GameRoom>> = _rooms.asStateFlow()

    /**
     * These are read once when the view model is built, so later session changes do not affect the
     * permission checks below.
     */
    val currentRole: Role = sessionManager.getRole()
    val currentUserId: String = sessionManager.getUserId()
    val currentNickname: String = sessionManager.getNickname()

    private val _accounts = MutableStateFlow<List<UserAccount>>(emptyList())
    val startModes: List<StartMode> = StartMode.entries
    /** The list screen's snackbar message: a failed delete, or a failed create. */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        viewModelScope.launch {
            // Each load is wrapped on its own, so a failed room fetch still lets accounts load; a
            // failed fetch leaves its list empty.
            _rooms.value = runCatching { repository.getRooms() }.getOrDefault(emptyList())
            _accounts.value = runCatching { repository.getAccounts() }.getOrDefault(emptyList())
        }
    }

    val canCreateRoom: Boolean
        get() = currentRole == Role.SUPER_ADMIN || currentRole == Role.GAME_ADMIN

    val canManageUsers: Boolean
        get() = currentRole == Role.SUPER_ADMIN

    /**
     * A SUPER_ADMIN may delete any room, and anyone else only their own; for example, user "u1"
     * may delete a room with ownerId "u1" but not one with "u2".
     */
    fun canDeleteRoom(room: GameRoom): Boolean {
        return currentRole == Role.SUPER_ADMIN || room.ownerId == currentUserId
    }

    /**
     * This returns the current value, not a flow, so it is empty until the init load finishes.
     */
    val accounts: List<UserAccount>
        get() = _accounts.value

    fun createRoom(
        name: String,
        description: String,
        maxMembers: Int,
        maxDistance: Int,
        startMode: StartMode,
        startTime: Long?,
        ownerId: String,
        ownerName: String,
        fenceRadius: Double? = null,
        fencePolygon: String? = null
    ) {
        viewModelScope.launch {
            // A failed create shows in the snackbar, and the list is still refetched; if that
            // refetch fails, the current list is kept.
            repository.createRoom(name, description, maxMembers, maxDistance, startMode, startTime, ownerId, ownerName, fenceRadius, fencePolygon)
                ?: run { _errorMessage.value = "创建房间失败，请重试" }
            _rooms.value = runCatching { repository.getRooms() }.getOrElse { _rooms.value }
        }
    }

    fun deleteRoom(roomId: String) {
        viewModelScope.launch {
            val result = repository.deleteRoom(roomId)
            if (result.isSuccess) {
                // The room is removed locally first, so it leaves the list even if the refetch
                // fails; a successful refetch replaces the list.
                _rooms.value = _rooms.value.filterNot { it.id == roomId }
                runCatching { repository.getRooms() }.onSuccess { _rooms.value = it }
            }
            // An exception with a null message falls back to the fixed text.
            result.exceptionOrNull()?.let { e ->
                _errorMessage.value = e.message ?: "删除失败，请重试"
            }
        }
    }

    /**
     * StateFlow does not re-emit a value equal to its current one, so clearing lets a repeated
     * identical error show again.
     */
    fun clearErrorMessage() { _errorMessage.value = null }
}
