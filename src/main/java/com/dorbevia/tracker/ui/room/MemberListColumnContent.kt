/*
 * Draws the room's member list card from observed state: a header with online and total counts, a
 * hint when the list is empty, then one row per member. Each row shows an avatar dot, the
 * nickname, a self label, an owner label and an online dot, plus a kick button when the local user
 * is host. Members and room are read through State holders, so the content recomposes when either
 * changes. The kick button removes no one itself; it only writes the member into kickTarget,
 * leaving any confirmation and the kick to whatever observes that state.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.RoomMember

// Content of the member list card: header with online count, empty hint and one row per member.
internal class MemberListColumnContent(
    private val members: State<List<RoomMember>>,
    private val viewModel: RoomViewModel,
    private val isHost: Boolean,
    private val room: State<GameRoom?>,
    private val kickTarget: MutableState<RoomMember?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Counts are recomputed on each recomposition; three members with two online give 在线 2
            // / 共 3.
            Text(
                text = "玩家列表（在线 ${members.value.count { it.isOnline }} / 共 ${members.value.size}）",
                style = MaterialTheme.typography.titleSmall
            )
            // With an empty list only this hint appears, because the loop below then draws no
            // rows.
            if (members.value.isEmpty()) {
                Text(
                    "暂无玩家进入房间",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            for (member in members.value) {
                // The session service stores the current user's entry under the id "self".
                val isMe = member.id == "self"
                // While the room is null no member matches, so the owner label then rests only on
                // the self-and-host check below.
                val isRoomOwner = room.value?.ownerId == member.id
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Canvas(
                        modifier = Modifier.size(12.dp),
                        onDraw = remember(member) {
                            AvatarDotDrawer(member)
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Weight 1 gives the nickname all the leftover width, which pushes the labels,
                    // online dot and kick button to the row's end.
                    Text(
                        text = member.nickname,
                        modifier = Modifier.weight(1f)
                    )
                    if (isMe) {
                        Text(
                            "（我）",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // The owner label shows on the member whose id equals ownerId, and also on the
                    // local user's row whenever isHost is true, even before the room has loaded.
                    if (isRoomOwner || (isMe && isHost)) {
                        Text(
                            "房主",
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    Canvas(
                        modifier = Modifier.size(10.dp),
                        onDraw = remember(member) {
                            OnlineDotDrawer(member)
                        }
                    )
                    // Only the host may kick other members
                    if (isHost && !isMe) {
                        IconButton(
                            onClick = remember(member) {
                                KickTargetSetter(member, kickTarget)
                            },
                            content = {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        )
                    }
                }
            }
        }
    }
}
