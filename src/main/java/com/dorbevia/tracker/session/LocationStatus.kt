package com.dorbevia.tracker.session

/**
 * 位置状态快照。
 * [state] 定位状态，[source] 定位来源 + [sourceDetail] 详情，以及各系卫星分项
 */
data class LocationStatus(
    val state: LocationState = LocationState.SEARCHING,
    val source: LocationSource = LocationSource.UNKNOWN,
    val sourceDetail: String = "",
    // 各系卫星分项
    val satelliteTotal: Int = 0,
    val satelliteUsed: Int = 0,
    val beidou: Int = 0,
    val gps: Int = 0,
    val galileo: Int = 0,
    val glonass: Int = 0,
    val qzss: Int = 0,
    val otherSat: Int = 0,
    // 定位结果
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyM: Float? = null,
    val lastFixAgoSec: Long? = null
)
