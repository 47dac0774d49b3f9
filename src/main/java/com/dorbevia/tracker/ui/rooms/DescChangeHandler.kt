/*
 * Writes each edited description string, unchanged, into the shared desc state.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class DescChangeHandler(
    private val desc: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        desc.value = it
    }
}
