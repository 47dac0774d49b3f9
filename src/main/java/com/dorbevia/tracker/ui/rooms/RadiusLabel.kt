/*
 * Shows the label of the option whose value equals the current radius. If none matches, it falls
 * back to the number with an m suffix, so 250 shows as "250m".
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RadiusLabel(
    private val radiusOptions: List<Pair<String, Int>>,
    private val radius: MutableState<Int>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val currentRadius = radius.value
        val label = radiusOptions.find { it.second == currentRadius }?.first ?: "${currentRadius}m"
        Text(label)
    }
}
