/*
 * Builds the app's navigation graph: login, room list, account management, a single room and the
 * track screen. Login and logout reset the back stack, so neither the form nor the list stays
 * beneath the other. A room id from a deep link is kept until the first login and then opened
 * above the room list.
 */
package com.dorbevia.tracker.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorbevia.tracker.ui.MainScreen
import com.dorbevia.tracker.ui.login.LoginScreen
import com.dorbevia.tracker.ui.room.RoomViewModel
import com.dorbevia.tracker.ui.room.RoomWaitingScreen
import com.dorbevia.tracker.ui.rooms.RoomListScreen
import com.dorbevia.tracker.ui.rooms.RoomListViewModel
import com.dorbevia.tracker.ui.users.UserManagementScreen

@Composable
fun AppNavHost(
    startDestination: String,
    pendingDeepLinkRoomId: String?,
    onRequestPermissions: () -> Unit,
) {
    // pendingRoomId below takes pendingDeepLinkRoomId only on first composition and survives
    // recreation; later values of the parameter are not picked up.
    val navController = rememberNavController()
    // Consumed by the first login, so a later login lands on the room list.
    var pendingRoomId by rememberSaveable { mutableStateOf(pendingDeepLinkRoomId) }
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Route.LOGIN) {
            LoginScreen(hiltViewModel()) {
                // Popping LOGIN inclusively removes the form, so Back from the room list cannot
                // return to it.
                navController.navigate(Route.ROOMS) { popUpTo(Route.LOGIN) { inclusive = true } }
                // Pushed after ROOMS, so the room sits above the list in the back stack.
                pendingRoomId?.let { navController.navigate(Route.room(it)) }
                pendingRoomId = null
            }
        }
        composable(Route.ROOMS) {
            val viewModel: RoomListViewModel = hiltViewModel()
            // Logout clears every stored session key, then pops the whole graph, so only the login
            // form remains.
            RoomListScreen(
                viewModel = viewModel,
                onRoomClick = { navController.navigate(Route.room(it)) },
                onOpenTrack = { navController.navigate(Route.TRACK) },
                onLogout = {
                    viewModel.sessionManager.logout()
                    navController.navigate(Route.LOGIN) { popUpTo(navController.graph.id) { inclusive = true } }
                },
                onManageUsers = { navController.navigate(Route.USERS) },
            )
        }
        composable(Route.USERS) {
            UserManagementScreen(onBack = { navController.popBackStack() })
        }
        composable(Route.ROOM) {
            val viewModel: RoomViewModel = hiltViewModel()
            RoomWaitingScreen(viewModel) {
                // A room opened by a deep link has no room list beneath it, so the list is put back.
                navController.navigate(Route.ROOMS) {
                    // Removes the room entry; if ROOMS is then on top, launchSingleTop reuses it
                    // instead of stacking a second copy.
                    popUpTo(Route.ROOM) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        composable(Route.TRACK) {
            MainScreen(onRequestPermission = onRequestPermissions, onBack = { navController.popBackStack() })
        }
    }
}
