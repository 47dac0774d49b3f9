/*
 * Covers track recording through the UI and LocationProvider's flows when permission or the
 * provider is missing. The UI test records fixes only between start and stop, keeps them across a
 * relaunch, and clears them. The provider test expects empty results rather than errors.
 */
package com.dorbevia.tracker

import android.content.Context
import android.content.ContextWrapper
import android.location.GnssStatus
import android.location.ILocationManager
import android.location.LocationManager
import android.os.Handler
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.location.LocationProvider
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.session.GnssInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(AndroidJUnit4::class)
class TrackTest : AppHarness() {
    /**
     * Opens the track screen from the room list by its content description.
     */
    private fun openTrack() {
        waitFor("你好")
        compose.onNodeWithContentDescription("关联记录").performClick()
        waitFor("开始记录")
    }

    @Test
    fun recordsStopsKeepsAndClearsTheTrack() {
        host.grantLocation()
        SessionManager(app).apply { token = "t"; saveLogin("u4", "追风少年", Role.PLAYER) }
        launch()
        openTrack()
        compose.onNodeWithText("尚未获取到定位").assertExists()
        button("开始记录").performClick()
        compose.waitForIdle()
        // Three fixes give three points. The latitude shown is the last fix, at six decimals.
        host.fix(39.9000, 116.4000)
        host.fix(39.9010, 116.4010)
        host.fix(39.9020, 116.4005)
        waitFor("已记录轨迹点：3")
        // Count and points are separate Room queries, so the drawn track may arrive a moment later.
        waitFor("绿点 = 起点，红点 = 当前位置")
        compose.onNodeWithText("纬度：39.902000").assertExists()
        button("停止记录").performClick()
        // Fixes after stopping add no points.
        host.fix(39.9030, 116.4000)
        compose.waitForIdle()
        compose.onNodeWithText("已记录轨迹点：3").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        // Points survive leaving and relaunching, until they are cleared.
        launch()
        openTrack()
        waitFor("已记录轨迹点：3")
        button("清空轨迹").performClick()
        waitFor("已记录轨迹点：0")
    }

    @Test
    fun locationFlowsWithoutPermissionOrProvider() = runBlocking {
        val provider = LocationProvider(app)
        // Without permission, the location flow completes empty. toList only returns on
        // completion, so the timeout bounds a flow that never ends.
        assertTrue(withTimeout(5_000) { provider.observeLocations().toList() }.isEmpty())
        // Robolectric grants GNSS status without asking, so this device refuses it as Android would.
        val refusing = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? = if (name != Context.LOCATION_SERVICE) super.getSystemService(name)
            else object : LocationManager(app, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILocationManager::class.java)) { _, _, _ -> null } as ILocationManager) {
                override fun registerGnssStatusCallback(callback: GnssStatus.Callback, handler: Handler?): Boolean =
                    throw SecurityException("no location permission")
            }
        }
        assertEquals(GnssInfo(), withTimeout(5_000) { LocationProvider(refusing).observeGnssStatus().first() })

        host.grantLocation()
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS disabled, the provider reports location off. A fix pushed 300 ms after
        // collection starts still yields nothing within 2 s.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertTrue(!provider.isLocationEnabled())
        val first = async(Dispatchers.IO) { withTimeoutOrNull(2_000) { provider.observeLocations().first() } }
        Thread.sleep(300)
        host.fix(39.9, 116.4)
        assertNull(first.await())
    }
}
