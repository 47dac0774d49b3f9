/*
 * Shows the signed-in user's rooms from RoomListViewModel, lets them share or delete a room, and
 * opens a dialog to create one. RoomListScreen collects the view model's room and error flows and
 * shows errors in a snackbar. It passes the list itself to roomListItems. RoomCard draws one room
 * and keeps its own delete-confirmation state, and shareRoom sends a plain-text invite through the
 * system chooser. CreateRoomDialog holds every form field in a remembered MutableState and passes
 * those holders to small factory helpers, so the helpers and the fields work on the same state
 * objects. The dialog is composed only while showCreate is true, so its fields start from their
 * defaults each time it opens.
 */
package com.dorbevia.tracker.ui.rooms

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.StartMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 房间列表。
 * 有创建权限时，右下角 + 按钮可创建房间。
 * 房主信息、开始时间、地理围栏信息会直接显示在卡片上。
 * 分享按钮生成邀请链接和邀请码。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomListScreen(
    viewModel: RoomListViewModel = hiltViewModel(),
    onRoomClick: (roomId: String) -> Unit,
    onOpenTrack: () -> Unit,
    onLogout: () -> Unit,
    onManageUsers: () -> Unit,
) {
    // The State object is kept without delegation, because roomListItems takes the State itself
    // rather than its current value.
    val rooms = viewModel.rooms.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showCreate by remember { mutableStateOf(false) }

    // Keyed on the message, so each new non-null message restarts the effect. showSnackbar
    // suspends until the snackbar goes away, and only then is the message cleared. Clearing sets
    // the key to null, which restarts the effect as a no-op and lets an identical message trigger
    // it again later. If a different message arrives while one is showing, the running effect is
    // cancelled and the new one is shown.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            snackbarHostState.showSnackbar(errorMessage!!)
            viewModel.clearErrorMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的房间") },
                actions = { RoomListTopAppBarActions(viewModel, onManageUsers, onOpenTrack, onLogout) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (viewModel.canCreateRoom) {
                // Opening only flips a local flag; the dialog itself is composed at the bottom of
                // this function.
                FloatingActionButton(onClick = { showCreate = true }) {
                    Text("+")
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Greets the user by nickname and shows their role label, both read straight from the
            // view model.
            Text(
                "你好，${viewModel.currentNickname}（${viewModel.currentRole.label}）",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The hint text follows canCreateRoom, the same flag that decides whether the + button
            // exists.
            Text(
                if (viewModel.canCreateRoom)
                    "点击右下角 + 创建房间；或选择一个房间进入查看成员位置"
                else
                    "选择一个房间进入，即可查看同房间成员位置",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
            // Item content comes from roomListItems, which receives the rooms State, the view
            // model and the click callback.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = roomListItems(rooms, viewModel, onRoomClick),
            )
        }
    }

    // Dismissing the dialog removes it from composition, so its remembered form state is dropped.
    if (showCreate) {
        CreateRoomDialog(viewModel = viewModel, onDismiss = { showCreate = false })
    }
}

/**
 * Returns "未设置" for a missing time. Otherwise it formats as two-digit month-day plus a 24-hour
 * hour:minute with no year, in the device's default time zone. A new formatter is built on every
 * call.
 */
private fun formatStartTime(ms: Long?): String {
    if (ms == null) return "未设置"
    val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    return sdf.format(Date(ms))
}

/**
 * One room row. The whole card is clickable, while the delete and share buttons inside it handle
 * their own taps.
 */
@Composable
internal fun RoomCard(
    room: GameRoom,
    canDelete: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Confirmation state is per card, so opening the delete dialog on one room does not affect the
    // others.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(room.name, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(room.description, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(2.dp))
                // Capacity, radar radius in metres and start mode are always shown, whatever the
                // optional fields hold.
                Text(
                    "上限 ${room.maxMembers} 人 · 半径 ${room.maxDistance}m · ${room.startMode.label}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(2.dp))
                // Joins up to three optional parts. " · " is added only when something is already
                // in the builder, so no separator ever leads. For example, with a blank owner, a
                // start time set and only a radius fence, the result is "开始：<time> · 围栏 <n>m".
                val infoText = buildString {
                    if (room.ownerName.isNotBlank()) append("房主：${room.ownerName}")
                    if (room.startTime != null) {
                        if (isNotEmpty()) append(" · ")
                        append("开始：${formatStartTime(room.startTime)}")
                    }
                    // A polygon takes precedence over a radius when both are present; with
                    // neither, no fence text is added.
                    val fenceDesc = when {
                        room.fencePolygon != null -> "多边形围栏"
                        // The radius is shown as a whole number via toInt.
                        room.fenceRadius != null -> "围栏 ${room.fenceRadius.toInt()}m"
                        else -> null
                    }
                    if (fenceDesc != null) {
                        if (isNotEmpty()) append(" · ")
                        append(fenceDesc)
                    }
                }
                // When owner, start time and fence are all absent, the string is empty and the
                // line is omitted.
                if (infoText.isNotBlank()) {
                    Text(
                        infoText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Delete is offered only when the caller passes canDelete; share is always offered.
            if (canDelete) {
                IconButton(onClick = { showDeleteConfirm = true }) {
                    Text("删", color = MaterialTheme.colorScheme.error)
                }
            }
            // Sharing uses the Context captured from LocalContext above, since shareRoom is not
            // composable.
            IconButton(onClick = { shareRoom(context, room) }) {
                Text("分")
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
        }
    }
    // The confirm button clears the flag before calling onDelete, so the dialog closes whatever
    // onDelete does.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDelete()
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
            title = { Text("删除房间") },
            text = { Text("确定要删除房间「${room.name}」吗？此操作不可恢复。") },
        )
    }
}

private fun shareRoom(context: Context, room: GameRoom) {
    val deepLink = "foxhunting://room/${room.id}"
    val shareText = buildString {
        append("【猎狐定位】房间「${room.name}」邀请你一起玩！\n")
        append("邀请码：${room.id}\n")
        append("点击链接加入：$deepLink")
    }
    // ACTION_SEND with text/plain lets any app that accepts shared text receive the invite. The
    // title extra carries the room name.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TITLE, "邀请加入「${room.name}」")
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    // Wrapping in a chooser makes the system show the app picker every time instead of reusing a
    // remembered default.
    context.startActivity(Intent.createChooser(intent, "分享房间邀请"))
}

/**
 * Form for a new room. Most fields are kept as MutableState holders so they can be handed to the
 * helper factories. Only fields whose writes stay in this function use var delegates.
 */
@Composable
private fun CreateRoomDialog(viewModel: RoomListViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val nameState = remember { mutableStateOf("") }
    // Read-only delegate: edits to the name go through NameChangeHandler, which receives
    // nameState.
    val name by nameState
    val descState = remember { mutableStateOf("") }
    val desc by descState
    // Capacity is kept as text so the field can show partial input; it starts at "8".
    val capacityState = remember { mutableStateOf("8") }
    val capacity by capacityState
    val distanceExpandedState = remember { mutableStateOf(false) }
    val distanceExpanded by distanceExpandedState
    // Label-to-metres pairs for the radar radius menu. The default of 1_000 below matches the
    // "1公里" entry.
    val options = listOf(
        "20公里" to 20_000, "10公里" to 10_000, "5公里" to 5_000,
        "3公里" to 3_000, "1公里" to 1_000, "500米" to 500,
    )
    val selectedMetersState = remember { mutableStateOf(1_000) }
    val startModeExpandedState = remember { mutableStateOf(false) }
    var startModeExpanded by startModeExpandedState
    // FULL is the default mode, which keeps isTimeActive false and the time button hidden until
    // another mode is picked.
    val startModeState = remember { mutableStateOf(StartMode.FULL) }
    var startMode by startModeState
    val startTimeState = remember { mutableStateOf<Long?>(null) }
    var startTime by startTimeState
    var ownerExpanded by remember { mutableStateOf(false) }
    // 普通用户只能以自己为房主；超管可从用户列表中选
    val ownerIdState = remember { mutableStateOf(viewModel.currentUserId) }
    var ownerId by ownerIdState
    val ownerNameState = remember { mutableStateOf(viewModel.currentNickname) }
    var ownerName by ownerNameState
    val fenceRadiusTextState = remember { mutableStateOf("") }
    val fenceRadiusText by fenceRadiusTextState
    val fencePolygonTextState = remember { mutableStateOf("") }
    val fencePolygonText by fencePolygonTextState

    // 超管可在创建时选择房主
    val isSuper = viewModel.currentRole == Role.SUPER_ADMIN

    // 选完日期后接着选时间，结果写入 startTime
    fun openTimePicker(year: Int, month: Int, day: Int) {
        // Both the callback and the initial values use the device's default Calendar; the picker
        // starts at the current hour and minute in 24-hour mode.
        TimePickerDialog(
            context,
            { _, hour, minute ->
                val cal = Calendar.getInstance()
                // Month arrives 0-based from DatePickerDialog, which is what Calendar.set expects,
                // so it is passed through unchanged. Seconds and milliseconds are not reset and
                // keep the values from the moment of the pick.
                cal.set(year, month, day, hour, minute)
                startTime = cal.timeInMillis
            },
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            Calendar.getInstance().get(Calendar.MINUTE),
            true,
        ).show()
    }

    // Opens on today's date. Picking a date chains straight into the time picker. Cancelling
    // either picker leaves startTime as it was.
    fun openDatePicker() {
        val cal = Calendar.getInstance()
        DatePickerDialog(
            context,
            { _, year, month, day ->
                openTimePicker(year, month, day)
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    // Any mode other than FULL is treated as needing a start time.
    val isTimeActive = startMode != StartMode.FULL

    // Create is enabled only for a non-blank name. The submit action gets isTimeActive together
    // with every state holder.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = CreateRoomSubmitAction(
                    isTimeActive, viewModel, onDismiss, capacityState, startTimeState, fenceRadiusTextState,
                    fencePolygonTextState, nameState, descState, selectedMetersState, startModeState,
                    ownerIdState, ownerNameState,
                ),
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("创建房间") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = name, onValueChange = NameChangeHandler(nameState),
                    label = { Text("房间名称（必填）") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
                OutlinedTextField(
                    value = desc, onValueChange = DescChangeHandler(descState),
                    label = { Text("房间描述") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
                // Input goes through CapacityInputFilter, and the number keyboard is only a hint
                // to the keyboard app.
                OutlinedTextField(
                    value = capacity, onValueChange = CapacityInputFilter(capacityState),
                    label = { Text("房间上限（人）") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text("雷达工作半径", style = MaterialTheme.typography.labelMedium)
                Box(contentAlignment = Alignment.TopStart) {
                    // Opening and closing the radius menu go through helpers that share
                    // distanceExpandedState with the DropdownMenu's expanded value.
                    OutlinedButton(onClick = RadiusMenuOpenAction(distanceExpandedState), modifier = Modifier.fillMaxWidth()) {
                        // RadiusLabel returns content that is invoked with the button's RowScope
                        // as its receiver.
                        RadiusLabel(options, selectedMetersState)(this)
                    }
                    DropdownMenu(expanded = distanceExpanded, onDismissRequest = RadiusMenuCloseAction(distanceExpandedState)) {
                        RadiusDropdownMenuContent(options, selectedMetersState, distanceExpandedState)(this)
                    }
                }
                // 地理围栏（圆形 / 多边形）
                Text("地理围栏（可选）", style = MaterialTheme.typography.labelMedium)
                // Optional radius fence. The field starts empty, and its input goes through
                // FenceRadiusInputFilter.
                OutlinedTextField(
                    value = fenceRadiusText, onValueChange = FenceRadiusInputFilter(fenceRadiusTextState),
                    label = { Text("圆形围栏半径（米）") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The polygon is entered as raw JSON text in a single-line field.
                OutlinedTextField(
                    value = fencePolygonText, onValueChange = FencePolygonChangeHandler(fencePolygonTextState),
                    label = { Text("多边形围栏（JSON，可选）") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
                // 开始模式
                Text("游戏开始方式", style = MaterialTheme.typography.labelMedium)
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = StartModeMenuOpenAction(startModeExpandedState), modifier = Modifier.fillMaxWidth()) {
                        StartModeLabel(startModeState)(this)
                    }
                    // Choosing a mode stores it and closes the menu. The time button below appears
                    // or disappears on the next recomposition.
                    DropdownMenu(expanded = startModeExpanded, onDismissRequest = { startModeExpanded = false }) {
                        StartMode.entries.forEach { mode ->
                            DropdownMenuItem(text = { Text(mode.label) }, onClick = {
                                startMode = mode
                                startModeExpanded = false
                            })
                        }
                    }
                }
                // 时间选择
                if (isTimeActive) {
                    // Switching back to FULL hides this button, but startTimeState keeps whatever
                    // time was picked.
                    OutlinedButton(onClick = { openDatePicker() }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (startTime == null) "未设置" else formatStartTime(startTime))
                    }
                }
                // 房主选择（仅超管）
                if (isSuper) {
                    Text("房主", style = MaterialTheme.typography.labelMedium)
                    Box(contentAlignment = Alignment.TopStart) {
                        // The button shows ownerName, which starts as the current nickname and
                        // changes only through the menu below.
                        OutlinedButton(onClick = { ownerExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(ownerName)
                        }
                        DropdownMenu(expanded = ownerExpanded, onDismissRequest = { ownerExpanded = false }) {
                            // Lists whatever viewModel.accounts holds when the menu is composed.
                            // Picking an entry sets the id and the displayed name together.
                            viewModel.accounts.forEach { user ->
                                DropdownMenuItem(text = { Text(user.nickname) }, onClick = {
                                    ownerId = user.id
                                    ownerName = user.nickname
                                    ownerExpanded = false
                                })
                            }
                        }
                    }
                } else {
                    // Non-super users never touch the owner state, so ownerId stays the current
                    // user's id.
                    Text("你将以房主身份创建：${viewModel.currentNickname}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
