/*
 * Handles taps on the location button, using the shared hasPerm state to choose between asking for
 * location permission and opening the system location settings screen.
 */
package com.dorbevia.tracker.ui.room

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LocationPermissionAction(
    private val requestLocation: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val hasPerm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without permission ask for it; otherwise open the system location settings
        if (!hasPerm.value) {
            // Fine and coarse location are requested together in one launch, and the resulting map
            // goes to whatever callback the launcher was registered with.
            requestLocation.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
