/*
 * Composable parts of a game room screen, most of them driven by RoomViewModel. They cover a
 * connection banner, fixed labels, blacklist rows, a location status card with permission and
 * spectator controls, the running game with radar and score, and the final ranking. Parts given
 * the view model collect only the flows they show, tied to the lifecycle, and send taps back as
 * view model calls. Some icons and labels are drawn from singletons.
 */
package com.dorbevia.tracker.ui.room

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.session.ConnectionState
import com.dorbevia.tracker.session.LocationState
import com.dorbevia.tracker.ui.radar.RadarCanvas

private val singletons = ComposableSingletonsRoomWaitingScreenKt

@Composable
internal fun ConnectionBanner(state: ConnectionState) {
    // Any state other than RECONNECTING gets the disconnected text, so callers decide when the
    // banner appears at all.
    Text(
        if (state == ConnectionState.RECONNECTING) "正在连接服务器…" else "已断开连接",
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
internal fun HostStartButtonLabel() = Text("开始游戏")

@Composable
internal fun KickRoomMemberTitle() = Text("踢出成员")

@Composable
internal fun KickRoomMemberConfirm() = Text("踢出")

@Composable
internal fun KickAndBlacklistRoomMemberLabel() = Text("踢出并拉黑")

@Composable
internal fun KickAndBlacklistRoomMemberCancel() = singletons.cancelLabel(currentComposer, 0)

/**
 * Takes the State itself, so the count is read here; three entries show as 黑名单（3）.
 */
@Composable
internal fun BlacklistButtonLabel(blacklist: State<List<BlacklistEntry>>) = Text("黑名单（${blacklist.value.size}）")

/** One row per blacklisted player, each with its remove button. */
internal fun LazyListScope.blacklistEntryItems(entries: List<BlacklistEntry>, viewModel: RoomViewModel) {
    // Keyed by entry id, so removing one row keeps the identity and state of the others.
    items(entries, key = { it.id }) { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry.nickname, modifier = Modifier.weight(1f))
            IconButton(onClick = { viewModel.removeFromBlacklist(entry.id) }) {
                singletons.removeIcon(currentComposer, 0)
            }
        }
    }
}

/** Location state, source and satellites, the permission button and the spectator switch. */
@Composable
internal fun LocationStatusCard(viewModel: RoomViewModel) {
    val status by viewModel.locationStatus.collectAsStateWithLifecycle()
    val isSpectator by viewModel.isSpectator.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Checked again on every call rather than cached, so a grant made outside the app shows up at
    // the next check.
    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Either fine or coarse access counts as having location.
    fun hasLocation() = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Set by a check at first composition and refreshed by the effect below each time the status
    // changes.
    val hasPerm = remember { mutableStateOf(hasLocation()) }
    LaunchedEffect(status) { hasPerm.value = hasLocation() }
    val requestLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), LocationResultHandler
    )
    val requestNotification = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(), NotificationResultHandler
    )
    // The foreground service's notification needs this permission from Android 13 on.
    LaunchedEffect(Unit) {
        // Asked each time this card enters composition, and only while not yet granted; lower API
        // levels have no such runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Used as an expression, the when must cover every LocationState value, so a new value won't
    // compile until it gets a label.
    val stateLabel = when (status.state) {
        LocationState.DISABLED -> "定位不可用"
        LocationState.SEARCHING -> "正在定位"
        LocationState.FIXED -> "已定位"
        LocationState.LOST -> "定位丢失"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty sourceDetail is replaced by the unknown-source text.
            Text("定位：$stateLabel · ${status.sourceDetail.ifEmpty { "来源未知" }}")
            // lastFixAgoSec is appended only when not null; 7 used of 12 visible, fixed 3 s ago,
            // gives 卫星：使用 7 / 可见 12 · 3 秒前定位.
            Text(
                "卫星：使用 ${status.satelliteUsed} / 可见 ${status.satelliteTotal}" +
                    (status.lastFixAgoSec?.let { " · ${it} 秒前定位" } ?: "")
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The click action and the label both come from helpers given hasPerm, so the
                // button follows the latest permission check.
                OutlinedButton(onClick = LocationPermissionAction(requestLocation, context, hasPerm)) {
                    PermissionButtonText(hasPerm).invoke(this)
                }
                Spacer(Modifier.weight(1f))
                Text("观战")
                Spacer(Modifier.width(8.dp))
                // Each toggle goes to setSpectator; the checked state follows the view model's
                // isSpectator, not the tap itself.
                Switch(checked = isSpectator, onCheckedChange = viewModel::setSpectator)
            }
        }
    }
}

/** The running game: room info, radar, own score and, for the host, the stop button. */
@Composable
internal fun GameSection(
    viewModel: RoomViewModel,
    room: State<GameRoom?>,
    members: State<List<RoomMember>>,
    isHost: Boolean,
) {
    val blips by viewModel.displayedBlips.collectAsStateWithLifecycle()
    val prey by viewModel.displayedPrey.collectAsStateWithLifecycle()
    val scores by viewModel.scores.collectAsStateWithLifecycle()
    // Kept as State and passed on unread, so the countdown is read inside RoomInfoColumn and not
    // by this whole section.
    val remaining = viewModel.remainingSeconds.collectAsStateWithLifecycle()
    Card(modifier = Modifier.fillMaxWidth()) { RoomInfoColumn(room, remaining, members) }
    // The own nickname comes from the member whose id is "self", or is empty if no such member
    // exists; with no room, the radar scale falls back to 1000 m.
    RadarCanvas(
        blips = blips,
        selfNickname = members.value.firstOrNull { it.id == "self" }?.nickname.orEmpty(),
        maxDistanceM = (room.value?.maxDistance ?: 1000).toFloat(),
        preyBlips = prey,
    )
    // scores is read here, so each new score list recomposes this line and reads myScore again.
    key(scores) { Text("我的得分：${viewModel.myScore}", style = MaterialTheme.typography.titleMedium) }
    if (isHost) {
        Button(onClick = viewModel::stopGame, modifier = Modifier.fillMaxWidth()) {
            singletons.stopIcon(currentComposer, 0)
            Text("结束游戏")
        }
    }
}

@Composable
internal fun GameOverCard(viewModel: RoomViewModel) {
    val result by viewModel.gameOver.collectAsStateWithLifecycle()
    // Nothing is drawn until a game-over result exists.
    val over = result ?: return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("游戏结束：${over.reason}", style = MaterialTheme.typography.titleMedium)
            // Ranks count from 1 in list order, so the second entry with 12 points reads "2.
            // nickname 12 分".
            over.ranking.forEachIndexed { i, s -> Text("${i + 1}. ${s.nickname} ${s.points} 分") }
        }
    }
}
