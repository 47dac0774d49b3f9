/*
 * Picks the permission button label from the shared hasPerm state, showing one text while
 * permission is missing and another once it is granted.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PermissionButtonText(
    private val hasPerm: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(if (!hasPerm.value) "去授权" else "去开启")
    }
}
