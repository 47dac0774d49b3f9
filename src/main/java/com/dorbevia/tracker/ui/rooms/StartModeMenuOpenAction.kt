/*
 * Opens the start mode menu by setting the shared startModeExpanded flag to true.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class StartModeMenuOpenAction(
    private val startModeExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startModeExpanded.value = true
    }
}
