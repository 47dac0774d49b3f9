/*
 * Lists every account the view model holds, one card each with nickname, phone and a button
 * showing the role. Tapping the button opens a menu of all roles. Picking one closes the menu and
 * asks the view model to change that account's role, and the refreshed list then redraws the
 * cards. The top bar's back button calls onBack.
 */
package com.dorbevia.tracker.ui.users

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorbevia.tracker.model.Role

/** Accounts with nickname, phone and role; each role opens a menu to change it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserManagementScreen(viewModel: UserManagementViewModel = hiltViewModel(), onBack: () -> Unit) {
    // Collected with the lifecycle, so updates pause while the screen is stopped; the list starts
    // empty until the first fetch lands.
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("账号管理") },
                navigationIcon = { TextButton(onClick = onBack) { Text("← 返回") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by account id, so each card's menu-open flag stays with its account when the
            // list is replaced.
            items(accounts, key = { it.id }) { account ->
                var expanded by remember { mutableStateOf(false) }
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The weighted column takes the free width, which keeps the role button at the
                    // right edge.
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(account.nickname, style = MaterialTheme.typography.titleMedium)
                            Text(account.phone, style = MaterialTheme.typography.bodySmall)
                        }
                        // The Box anchors the dropdown to the role button.
                        Box {
                            OutlinedButton(onClick = { expanded = true }) { Text(account.role.label) }
                            // Tapping outside or pressing Back only closes the menu, with no
                            // change.
                            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                // Every role is listed, the current one too, and picking it still
                                // sends an update.
                                Role.entries.forEach { role ->
                                    DropdownMenuItem(text = { Text(role.label) }, onClick = {
                                        expanded = false
                                        viewModel.updateRole(account.id, role)
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
