/*
 * Stores only the digits of the typed capacity, at most three, so "1a2b34" becomes "123".
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class CapacityInputFilter(
    private val capacity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        capacity.value = it.filter { char -> char.isDigit() }.take(3)
    }
}
