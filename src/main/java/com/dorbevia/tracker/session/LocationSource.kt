package com.dorbevia.tracker.session

/** 当前定位来源 */
enum class LocationSource {
    /**
     * UNKNOWN is the default source of LocationStatus before any fix arrives.
     */
    UNKNOWN,
    SATELLITE,      // 卫星定位
    NETWORK         // 网络定位
}
