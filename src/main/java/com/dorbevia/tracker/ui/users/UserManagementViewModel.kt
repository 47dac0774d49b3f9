/*
 * Holds the account list as a StateFlow, loaded once on creation and reloaded after each role
 * change.
 */
package com.dorbevia.tracker.ui.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.UserAccount
import com.dorbevia.tracker.repository.AppRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UserManagementViewModel @Inject constructor(
    private val repository: AppRepository
) : ViewModel() {

    private val _accounts = MutableStateFlow<List<UserAccount>>(emptyList())
    val accounts: StateFlow<List<UserAccount>> = _accounts.asStateFlow()

    init {
        // Until this fetch returns, accounts stays an empty list.
        viewModelScope.launch { _accounts.value = repository.getAccounts() }
    }

    /** The list is fetched again after the change, so it shows what the server now holds. */
    fun updateRole(userId: String, role: Role) {
        viewModelScope.launch {
            // The reload runs only after updateAccountRole returns, as both share one coroutine;
            // two quick changes run in separate coroutines and may finish in either order.
            repository.updateAccountRole(userId, role)
            _accounts.value = repository.getAccounts()
        }
    }
}
