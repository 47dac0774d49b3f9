/*
 * Keeps only digits and dots, so "12.5 m" is stored as "12.5" before submission parses it as a
 * Double.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class FenceRadiusInputFilter(
    private val fenceRadiusText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fenceRadiusText.value = it.filter { char -> char.isDigit() || char == '.' }
    }
}
