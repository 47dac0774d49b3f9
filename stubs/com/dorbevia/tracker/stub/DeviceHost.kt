/*
 * Stand-in for the Android device that hosts the app under Robolectric. It does the host's part
 * only: it runs the services the app asks to start or stop, grants permissions, and hands the
 * location manager the fixes it is given. Robolectric runs no started service by itself.
 */
package com.dorbevia.tracker.stub

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class DeviceHost(private val app: Application) {
    private val running = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var startId = 0
    private var clockNanos = 0L

    val runningServices: Set<ComponentName> get() = running.keys

    fun <T : Service> service(cls: Class<T>): T? =
        running.values.map { it.get() }.filterIsInstance(cls).firstOrNull()

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Stops what the app asked to stop, then starts what it asked to start. */
    fun pump() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val component = intent.component ?: continue
            val controller = running.getOrPut(component) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(component.className) as Class<out Service>
                Robolectric.buildService(cls, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** A satellite fix at the given place, as the GPS provider would report it, a second after the last. */
    fun fix(lat: Double, lon: Double, accuracyM: Float = 5f) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = accuracyM
            time = System.currentTimeMillis()
            clockNanos += 1_001_000_000L
            elapsedRealtimeNanos = clockNanos
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stopAll() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
