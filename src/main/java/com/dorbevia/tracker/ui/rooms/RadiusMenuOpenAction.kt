/*
 * Expands the radius menu by setting the shared radiusExpanded flag to true.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class RadiusMenuOpenAction(
    private val radiusExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        radiusExpanded.value = true
    }
}
