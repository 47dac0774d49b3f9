/*
 * Shows one room's waiting and in-game screen from RoomViewModel's flows, which are collected with
 * lifecycle awareness and drive the title, status texts, info card, member list and host-only
 * start button. Three dialogs (kick, blacklist and exit) are opened and closed through remembered
 * local flags rather than view-model state. Several State holders are passed whole, not as values,
 * to helper composables and action factories, so those helpers share the exact state the dialogs
 * and lists read. Error messages flow one way: the view model sets one, a snackbar shows it, and
 * the screen then asks the view model to clear it.
 */
package com.dorbevia.tracker.ui.room

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.session.ConnectionState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomWaitingScreen(
    viewModel: RoomViewModel,
    onBack: () -> Unit,
) {
    // Keeping the State object as well as the delegated value lets the same state be handed to
    // GameSection, MemberListColumnContent and the top bar while this body reads it through the
    // delegate.
    val roomState = viewModel.room.collectAsStateWithLifecycle()
    val room by roomState
    val membersState = viewModel.members.collectAsStateWithLifecycle()
    val members by membersState
    // Null means no countdown: the remaining-time row is hidden and the status text falls through
    // to the room-mode cases.
    val remaining by viewModel.remainingSeconds.collectAsStateWithLifecycle()
    val blacklistState = viewModel.blacklist.collectAsStateWithLifecycle()
    val blacklist by blacklistState
    val gameStarted by viewModel.gameStarted.collectAsStateWithLifecycle()
    // Reads room, so this is worked out again once the room arrives.
    val isHost = room != null && viewModel.isHost
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so each new non-null value restarts the effect; showSnackbar suspends
    // until the snackbar goes away, and only then is the message cleared. If a new message arrives
    // first, the running effect is cancelled and the new one is shown instead.
    LaunchedEffect(errorMessage) {
        errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearErrorMessage()
        }
    }

    // A non-null member here opens the kick dialog; the holder itself is passed to the member list
    // and the kick actions.
    val kickTargetState = remember { mutableStateOf<RoomMember?>(null) }
    val kickTarget by kickTargetState
    val showBlacklistState = remember { mutableStateOf(false) }
    var showBlacklist by showBlacklistState
    val showExitDialog = remember { mutableStateOf(false) }
    // System back is intercepted and only opens the exit dialog, so leaving always goes through
    // the confirm button.
    BackHandler { showExitDialog.value = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A placeholder title is shown until the room arrives.
                        Text(room?.name ?: "房间")
                        if (room != null) {
                            Text(
                                "房间码 ${room!!.id}",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                navigationIcon = {
                    TextButton(onClick = { showExitDialog.value = true }) { Text("← 返回") }
                },
                actions = { BlacklistActionSlot(isHost, showBlacklistState, blacklistState) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(if (gameStarted) "游戏进行中" else "等待游戏开始", style = MaterialTheme.typography.headlineSmall)

            // The banner appears for every connection state except CONNECTED.
            val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
            if (connectionState != ConnectionState.CONNECTED) {
                ConnectionBanner(connectionState)
            }
            LocationStatusCard(viewModel)
            if (gameStarted) GameSection(viewModel, roomState, membersState, isHost)
            GameOverCard(viewModel)

            // A fixed gray ring drawn as a 4dp stroke, converted to pixels inside the draw scope,
            // within a 56dp box.
            Canvas(modifier = Modifier.size(56.dp)) {
                drawCircle(
                    color = Color.Gray,
                    style = Stroke(width = 4.dp.toPx()),
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (room != null) {
                        InfoRow("游戏", room!!.name)
                        InfoRow(
                            "开始条件",
                            when (room!!.startMode) {
                                // For FULL_AND_TIME only the member cap is shown here.
                                StartMode.FULL_AND_TIME -> "${room!!.maxMembers} 人"
                                StartMode.TIME -> {
                                    val start = room!!.startTime
                                    if (start != null) {
                                        // startTime is in milliseconds, as Date expects. The time is
                                        // shown in the device's default locale and time zone.
                                        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                                        "定时 ${fmt.format(java.util.Date(start))}"
                                    } else {
                                        "定时"
                                    }
                                }
                                StartMode.FULL -> "满员"
                            },
                        )
                        if (remaining != null) {
                            val secs = remaining!!
                            // The thresholds are strict: 3725 gives "1时 2分 5秒", exactly 3600 gives
                            // "60分 0秒", and exactly 60 gives "60秒".
                            val timeStr = if (secs > 3600) {
                                "${secs / 3600}时 ${(secs % 3600) / 60}分 ${secs % 60}秒"
                            } else if (secs > 60) {
                                "${secs / 60}分 ${secs % 60}秒"
                            } else {
                                "${secs}秒"
                            }
                            InfoRow("剩余时间", timeStr)
                        }
                        // Member count comes from the members flow, not from the room, so the two
                        // may update at different times.
                        InfoRow("当前人数", "${members.size} / ${room!!.maxMembers}")
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                    Text("成员 (${members.size})", style = MaterialTheme.typography.titleMedium)
                    if (members.isEmpty()) {
                        Text(
                            "暂无成员",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // MemberListColumnContent returns a function that is called at once with
                        // this Column's scope as its argument.
                        MemberListColumnContent(membersState, viewModel, isHost, roomState, kickTargetState)(this)
                    }
                }
            }

            // Branch order matters: any countdown of 10 or less, including 0, gives "即将开始…", e.g.
            // 5; a countdown of 30 gives "等待开始时间…"; the start mode is checked only when there is
            // no countdown at all.
            val statusText = when {
                (remaining != null && remaining!! <= 10) -> "即将开始…"
                remaining != null -> "等待开始时间…"
                room?.startMode == StartMode.FULL -> "等待玩家加入…"
                else -> "等待开始…"
            }
            Text(
                statusText,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            // The start button is offered only to the host and disappears once the game has
            // started.
            if (isHost && !gameStarted) {
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = StartGameAction(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                ) { HostStartButtonLabel() }
            }
        }
    }

    // The dialog stays up while kickTarget is non-null; the !! inside its lambdas reads the
    // delegate again and relies on this check.
    if (kickTarget != null) {
        AlertDialog(
            onDismissRequest = ClearKickTargetAction(kickTargetState),
            title = { KickRoomMemberTitle() },
            text = { Text("确定把「${kickTarget!!.nickname}」踢出本房间吗？") },
            confirmButton = {
                TextButton(onClick = {
                    kickTarget ?: return@TextButton
                    KickMemberAction(viewModel, kickTargetState)()
                }) { KickRoomMemberConfirm() }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // Kick-and-blacklist sits in the dismiss slot beside Cancel. It removes the same
                    // member as a plain kick and also blacklists it.
                    TextButton(onClick = {
                        kickTarget ?: return@TextButton
                        KickAndBlacklistAction(viewModel, kickTargetState)()
                    }) { KickAndBlacklistRoomMemberLabel() }
                    // Cancel uses the same clearing action as dismissing the dialog from outside.
                    TextButton(onClick = ClearKickTargetAction(kickTargetState)) { KickAndBlacklistRoomMemberCancel() }
                }
            },
        )
    }

    // The same flag holder is passed to BlacklistActionSlot in the top bar, and the dialog's close
    // and dismiss both set it back to false.
    if (showBlacklist) {
        AlertDialog(
            onDismissRequest = { showBlacklist = false },
            title = { Text("黑名单（${blacklist.size}）") },
            text = {
                if (blacklist.isEmpty()) {
                    Text("暂无被拉黑的玩家", style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // blacklistEntryItems is a LazyListScope extension that adds the entries
                        // to this list.
                        blacklistEntryItems(blacklist, viewModel)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showBlacklist = false }) { Text("关闭") }
            },
        )
    }

    // Dismiss and Cancel share one action; only the confirm action also receives onBack.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = DismissExitDialogAction(showExitDialog),
            title = { Text("离开房间") },
            text = { Text("确定要离开本房间吗？") },
            confirmButton = { TextButton(onClick = RoomExitConfirmAction(viewModel, onBack, showExitDialog)) { Text("离开") } },
            dismissButton = { TextButton(onClick = DismissExitDialogAction(showExitDialog)) { Text("取消") } },
        )
    }
}

/**
 * Stacks a small muted label above its value; internal so other files in the module can use the
 * same layout.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    Column {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
