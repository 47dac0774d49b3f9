/*
 * Adds a button to a row that sets the shared showBlacklist flag, so whoever reads that state can
 * open the list; the label is built from the blacklist state.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorbevia.tracker.model.BlacklistEntry

/** Host-only blacklist button in the top app bar actions（房主专属按钮）. */
@Composable
internal fun RowScope.BlacklistActionSlot(
    isHost: Boolean,
    showBlacklist: MutableState<Boolean>,
    blacklist: State<List<BlacklistEntry>>
) {
    // Non-hosts get nothing emitted, so the row keeps no empty slot.
    if (isHost) {
        TextButton(onClick = { showBlacklist.value = true }) { BlacklistButtonLabel(blacklist) }
    }
}
