/*
 * Supplies the top-bar actions for the room list: an accounts text button shown only when the view
 * model allows user management, a timeline icon button, and a logout button combining an icon with
 * a label.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RoomListTopAppBarActions(
    vm: RoomListViewModel,
    onManageUsers: () -> Unit,
    onOpenTrack: () -> Unit,
    onLogout: () -> Unit,
) {
    // When false, the accounts button is left out entirely rather than shown disabled.
    if (vm.canManageUsers) {
        TextButton(onClick = onManageUsers) { Text("账号") }
    }
    IconButton(onClick = onOpenTrack) { Icon(Icons.Default.Timeline, contentDescription = "关联记录") }
    TextButton(onClick = onLogout) {
        // End padding keeps the icon apart from the label that follows in the same button.
        Icon(Icons.Default.Logout, contentDescription = "退出", modifier = Modifier.padding(end = 4.dp))
        Text("退出")
    }
}
