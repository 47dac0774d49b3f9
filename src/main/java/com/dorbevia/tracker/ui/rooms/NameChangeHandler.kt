/*
 * Writes each edited room name string, unchanged, into the shared name state.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class NameChangeHandler(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it
    }
}
