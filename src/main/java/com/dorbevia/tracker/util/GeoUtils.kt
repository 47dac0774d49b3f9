/*
 * Computes the distance and bearing between two latitude/longitude points given in degrees,
 * treating the earth as a sphere of radius 6,371 km.
 */
package com.dorbevia.tracker.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle (haversine) distance in meters. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form of 2·asin(√a); one degree of latitude gives 2·6,371,000·(π/360) ≈ 111,195
        // m.
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial bearing from the first point to the second, clockwise from north, in [0, 360). */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLon)
        // Adding 360 and taking the remainder moves atan2's −180..180 range into [0, 360); due
        // west along the equator gives −90, then 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
