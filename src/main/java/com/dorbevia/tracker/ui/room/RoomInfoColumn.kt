/*
 * Lays out room detail rows in a padded, spaced column, reading three State holders so it
 * recomposes when any of them changes. The start time, host and description rows are each
 * conditional.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember

/** Room info rows: start mode, start time, online count, host, description（房间信息行）. */
@Composable
internal fun ColumnScope.RoomInfoColumn(
    room: State<GameRoom?>,
    remaining: State<Long?>,
    members: State<List<RoomMember>>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // While the room is null, the column stays empty but still takes its padding.
        room.value?.let { r ->
            InfoRow("开始方式", r.startMode.label)

            if (r.startTime != null) {
                // A missing countdown shows as 00:00; for example, 125 gives 2 minutes and 5
                // seconds, which formats as 02:05.
                val rem = remaining.value ?: 0L
                val minutes = rem / 60
                val seconds = rem % 60
                InfoRow("开始时间", String.format("%02d:%02d 后开始", minutes, seconds))
            }

            // Offline members are excluded, so 3 online of 5 joined with a limit of 8 reads 3 / 8.
            val onlineCount = members.value.count { it.isOnline }
            InfoRow("当前人数", "在线 $onlineCount / ${r.maxMembers}")

            if (r.ownerName.isNotBlank()) {
                InfoRow("房主", r.ownerName)
            }

            if (r.description.isNotBlank()) {
                InfoRow("简介", r.description)
            }
        }
    }
}
