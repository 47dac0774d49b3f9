package com.dorbevia.tracker.session

/** 定位状态 */
enum class LocationState {
    DISABLED,    // 不可用
    /**
     * SEARCHING, not DISABLED, is the default state of LocationStatus.
     */
    SEARCHING,   // 正在寻找定位
    FIXED,       // 已定位
    LOST         // 定位丢失
}
