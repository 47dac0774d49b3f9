/*
 * Copies typed fence polygon text as is; blank text becomes null only at submission.
 */
package com.dorbevia.tracker.ui.rooms

import androidx.compose.runtime.MutableState

internal class FencePolygonChangeHandler(
    private val fencePolygon: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fencePolygon.value = it
    }
}
