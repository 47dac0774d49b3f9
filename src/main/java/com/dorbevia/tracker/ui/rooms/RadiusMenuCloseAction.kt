/*
 * Collapses the radius menu by setting the shared radiusExpanded flag to false.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class RadiusMenuCloseAction(
    private val radiusExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        radiusExpanded.value = false
    }
}
