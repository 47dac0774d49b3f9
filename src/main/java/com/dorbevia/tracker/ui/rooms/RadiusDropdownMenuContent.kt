/*
 * Builds one dropdown item per radius option and shows its text label. Choosing an item stores its
 * integer value in radius and collapses the menu by clearing radiusExpanded.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RadiusDropdownMenuContent(
    private val radiusOptions: List<Pair<String, Int>>,
    private val radius: MutableState<Int>,
    private val radiusExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Items appear in the order of radiusOptions, and each click writes that option's value
        // before the menu closes.
        radiusOptions.forEach { (option, value) ->
            DropdownMenuItem(
                text = { Text(option) },
                onClick = {
                    radius.value = value
                    radiusExpanded.value = false
                },
            )
        }
    }
}
