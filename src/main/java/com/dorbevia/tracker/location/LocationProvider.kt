/*
 * Turns Android location callbacks into Kotlin Flows for a tracker: one stream of positions and
 * one of satellite counts. Each collection of observeLocations checks permission and emits the
 * last known fix. It then subscribes to the Play services fused client, or to the GPS and network
 * providers of LocationManager when Play services are unavailable. observeGnssStatus reduces every
 * satellite report to per-constellation counts in a GnssInfo. Listeners run on the main looper and
 * are removed in awaitClose, so a subscription ends when its collector cancels.
 */
package com.dorbevia.tracker.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.dorbevia.tracker.session.GnssInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * 定位 Provider。
 *
 * - 轨迹定位使用 [FusedLocationProviderClient]（Google Play 服务）若可用，
 *   融合 GPS / Wi-Fi / 基站，返回真实经纬度；
 * - 若设备无 Google Play 服务，回退到 [LocationManager] 订阅 GPS/NETWORK；
 * - [GnssStatus] 仍由 LocationManager 提供卫星/星座/信号统计（Fused 不提供）。
 * - 所有回调经 Channel 转为 Flow；[observeGnssStatus] 内部注册/反注册 GnssStatus 监听回调。
 */
@Singleton
class LocationProvider @Inject constructor(
    private val context: Context,
) {
    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Built on first use, which happens only in the fused branch, so devices without Play services
     * never create the client.
     */
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * 持续接收定位更新。[minTimeMs] / [minDistanceM] 为节流参数。
     * 优先 Fused（融合定位，含真实经纬度），无 GMS 时回退 LocationManager。
     * Collector 取消时移除订阅。
     */
    fun observeLocations(
        minTimeMs: Long = 1000L,
        minDistanceM: Float = 1f,
    ): Flow<Location> = callbackFlow {
        // Without permission the flow completes with no values instead of throwing.
        if (!hasLocationPermission()) {
            Log.w(TAG, "缺少定位权限，无法注册定位监听")
            // 关闭 Channel，使 Flow 正常结束
            close()
            // Leaving the builder here is safe because the channel is already closed, so no
            // awaitClose is needed.
            return@callbackFlow
        }
        val mainLooper = Looper.getMainLooper()

        // 先发一个最后已知位置（无则跳过）
        (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
            ?.let { last -> trySend(last) }

        // Any failure while querying availability counts as unavailable, so this check itself
        // never stops the flow.
        if (isGooglePlayServicesAvailable()) {
            // Fused 融合定位：GPS + Wi-Fi + 基站，返回真实 lat/lon
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                minTimeMs.coerceAtLeast(500L),
            )
                .setMinUpdateDistanceMeters(minDistanceM)
                .build()
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    for (loc in result.locations) {
                        // Each fix is copied and relabelled by accuracy: 12 m becomes the GPS
                        // provider and 35 m the network provider, with 20 m as the cut-off.
                        trySend(loc.tagSource())
                    }
                }
            }
            Log.i(TAG, "使用 FusedLocationProviderClient（融合 GPS/WiFi/基站）")
            // The fused interval is raised to at least 500 ms, so a request for 200 ms becomes 500
            // ms. The fallback branch passes minTimeMs unchanged.
            fused.requestLocationUpdates(request, callback, mainLooper)
            awaitClose {
                // runCatching keeps a failed removal from breaking the cancellation of the
                // collector.
                runCatching { fused.removeLocationUpdates(callback) }
            }
        } else {
            // 无 Google Play 服务 → 回退 LocationManager(GPS/NETWORK)
            Log.i(TAG, "无 Google Play 服务，回退到 LocationManager(GPS/网络)")
            // One listener serves both providers, so GPS and network fixes interleave in the same
            // channel.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    trySend(location)
                }

                // The empty overrides are there only so that older platform levels, where these
                // methods are abstract, do not fail when they are called.
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            val gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val netOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // If neither provider is enabled, nothing is registered. The flow then emits at most
            // the last known fix and stays open until it is cancelled.
            if (gpsOn) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, listener, mainLooper,
                )
            }
            if (netOn) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM, listener, mainLooper,
                )
            }
            awaitClose {
                // A single removeUpdates call removes the listener from every provider it was
                // registered with.
                runCatching { locationManager.removeUpdates(listener) }
            }
        }
    }

    /** 给位置打来源标记（GPS/网络） */
    private fun Location.tagSource(): Location = Location(this).apply {
        // 简单启发：高精度识别为 GPS，否则网络
        provider = if (this@tagSource.accuracy <= 20f) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    }

    private fun isGooglePlayServicesAvailable(): Boolean = runCatching {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /**
     * 持续接收卫星状态更新。
     * Collector 取消时注销 GnssStatus 回调。
     */
    fun observeGnssStatus(): Flow<GnssInfo> = callbackFlow {
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // 各星座 ConstellationType 定义为 0..7，建 8 槽数组计 usedInFix
                val byConst = IntArray(8)
                val count = status.satelliteCount
                var total = 0
                var used = 0
                for (i in 0 until count) {
                    // total counts every visible satellite, while used and byConst count only
                    // those used in the fix.
                    total++
                    if (status.usedInFix(i)) {
                        used++
                        val type = status.getConstellationType(i).coerceIn(0, 7)
                        byConst[type]++
                    }
                }
                // other is whatever remains after the five named constellations. For example, used
                // 10 with GPS 4, BeiDou 3 and Galileo 2 gives other 1.
                trySend(
                    GnssInfo(
                        total = total,
                        usedInFix = used,
                        beidou = byConst[GnssStatus.CONSTELLATION_BEIDOU],
                        gps = byConst[GnssStatus.CONSTELLATION_GPS],
                        galileo = byConst[GnssStatus.CONSTELLATION_GALILEO],
                        glonass = byConst[GnssStatus.CONSTELLATION_GLONASS],
                        qzss = byConst[GnssStatus.CONSTELLATION_QZSS],
                        // 上述五个星座（5/1/6/3/4）之外的其他星座
                        other = used -
                            byConst[GnssStatus.CONSTELLATION_GPS] -
                            byConst[GnssStatus.CONSTELLATION_GLONASS] -
                            byConst[GnssStatus.CONSTELLATION_BEIDOU] -
                            byConst[GnssStatus.CONSTELLATION_GALILEO] -
                            byConst[GnssStatus.CONSTELLATION_QZSS],
                    ),
                )
            }
        }
        // 缺定位权限时 registerGnssStatusCallback 抛 SecurityException，
        // 此时不注册回调，改为发布默认空 GnssInfo。
        var subscribed = true
        // Permission is not checked beforehand here. The SecurityException thrown by registration
        // is what marks a missing permission.
        try {
            locationManager.registerGnssStatusCallback(
                callback,
                Handler(Looper.getMainLooper()),
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "无权限订阅 GNSS 状态", e)
            subscribed = false
        }
        // The collector receives one default GnssInfo, and the flow then stays open with no
        // further updates until it is cancelled.
        if (!subscribed) {
            // 缺权限：发布空 GnssInfo
            trySend(GnssInfo())
        }
        awaitClose {
            // Unregistering is skipped when registration failed, because then there is no callback
            // to remove.
            if (subscribed) {
                runCatching { locationManager.unregisterGnssStatusCallback(callback) }
            }
        }
    }

    /** 是否至少启用了一个定位提供方 */
    fun isLocationEnabled(): Boolean =
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * Either fine or coarse permission is enough to pass this check.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "LocationProvider"
    }
}
