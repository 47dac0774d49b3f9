/*
 * Satellite counts (total, used in the fix, and per constellation), each defaulting to zero.
 */
package com.dorbevia.tracker.session

data class GnssInfo(
    val total: Int = 0,
    val usedInFix: Int = 0,
    val beidou: Int = 0,
    val gps: Int = 0,
    val galileo: Int = 0,
    val glonass: Int = 0,
    val qzss: Int = 0,
    val other: Int = 0
)
