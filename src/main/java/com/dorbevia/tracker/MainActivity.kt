/*
 * Requests location permissions and reads an optional room link from the launch intent, then shows
 * the Compose navigation host. The injected SessionManager picks the start route. A logged-in user
 * with a link opens that room, and a logged-in user without one sees the room list. Anyone else
 * starts at login, with the link passed to AppNavHost as pending.
 */
package com.dorbevia.tracker

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.ui.navigation.AppNavHost
import com.dorbevia.tracker.ui.navigation.Route
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var sessionManager: SessionManager

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * grant results are not acted on here.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt fills sessionManager during this call, so isLoggedIn is only safe to read after it.
        super.onCreate(savedInstanceState)
        requestLocationPermissions()

        // Handle deep link foxhunting://room/{roomId} (or https://room/{roomId})
        val deepLinkRoomId = intent?.data
            ?.takeIf { it.scheme == "foxhunting" || it.scheme == "https" }
            ?.takeIf { it.host == "room" }
            ?.lastPathSegment
            ?.takeIf { it.isNotBlank() && it != "room" }

        // Determine start destination.
        // Deep link room is visited directly if already logged in, otherwise after login.
        val startDestination = when {
            // This case must come before the plain logged-in case, or a logged-in user with a link
            // would land on the room list.
            deepLinkRoomId != null && sessionManager.isLoggedIn() -> Route.room(deepLinkRoomId)
            sessionManager.isLoggedIn() -> Route.ROOMS
            else -> Route.LOGIN
        }
        // Set only when logged out. For example, a link to r2 with no session gives start LOGIN
        // and pending r2, while a session gives start room r2 and pending null.
        val pendingDeepLinkRoomId = deepLinkRoomId
            ?.takeIf { !sessionManager.isLoggedIn() }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppNavHost(
                        startDestination = startDestination,
                        pendingDeepLinkRoomId = pendingDeepLinkRoomId,
                        onRequestPermissions = { requestLocationPermissions() }
                    )
                }
            }
        }
    }

    private fun requestLocationPermissions() {
        // Collects only ungranted permissions, so no dialog is shown when both are already held;
        // this also runs when the UI calls onRequestPermissions.
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}
