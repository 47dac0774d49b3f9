/*
 * Displays the label of the selected start mode. Because the shared startMode state is read here
 * during composition, the label updates whenever that state changes.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorbevia.tracker.model.StartMode

internal class StartModeLabel(
    private val startMode: MutableState<StartMode>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(startMode.value.label)
    }
}
