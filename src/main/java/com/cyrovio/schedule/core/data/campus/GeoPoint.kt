/*
 * Stores a coordinate in degrees and gives the great-circle distance in metres on a spherical
 * Earth.
 */
package com.cyrovio.schedule.core.data.campus

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * 地理坐标点
 * @param latitude 纬度
 * @param longitude 经度
 */
data class GeoPoint(val latitude: Double, val longitude: Double) {
    companion object {
        /**
         * 计算两点之间的距离（米）
         */
        fun distanceBetween(a: GeoPoint, b: GeoPoint): Double {
            val r = 6371000.0 // 地球半径（米）
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val lat1 = Math.toRadians(a.latitude)
            val lat2 = Math.toRadians(b.latitude)
            // h is the haversine of the central angle; points one degree of latitude apart come
            // out at about 111 km.
            val h = sin(dLat / 2).let { it * it } +
                    cos(lat1) * cos(lat2) * sin(dLon / 2).let { it * it }
            // Clamping keeps rounding from pushing h above 1, which would make asin return NaN.
            return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }
    }
}
