/*
 * Computes sunrise, sunset and day length locally for one fixed latitude and longitude. forDate
 * asks computeCosH for the cosine of the rising hour angle and returns empty times when it falls
 * outside [-1, 1]. Otherwise computeEvent turns the UTC hour from computeRaw into a wall-clock
 * time using the zone offset. The day length comes from that same cosine. The helpers work in
 * degrees and convert to radians at each trigonometric call.
 */
package com.cyrovio.schedule.core.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * 太阳升降时间（本地算法，不依赖网络）。
 */
object SunTimes {
    /** 默认位置 */
    const val LATITUDE = 31.68
    const val LONGITUDE = 118.51

    data class SunInfo(
        val sunrise: LocalTime?,
        val sunset: LocalTime?,
        val dayLengthMinutes: Int
    ) {
        /**
         * Splits the minutes into hours and remainder, so 605 gives "10小时5分".
         */
        val dayLengthText: String
            get() {
                val h = dayLengthMinutes / 60
                val m = dayLengthMinutes % 60
                return "${h}小时${m}分"
            }
    }

    /**
     * 计算指定日期的日出日落时间。
     * 日出时刻的太阳时角无解（极昼/极夜）时返回空时间、白昼时长 0。
     */
    fun forDate(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): SunInfo {
        val n = date.dayOfYear.toDouble()
        // Only the rising cosine decides both the no-event case and the day length.
        val cosH = computeCosH(LATITUDE, LONGITUDE, n, rising = true)
        if (cosH > 1.0 || cosH < -1.0) return SunInfo(null, null, 0)
        // 使用当天零点的 UTC 偏移量
        val offsetHours = date.atStartOfDay(zone).offset.totalSeconds / 3600.0
        val sunrise = computeEvent(LATITUDE, LONGITUDE, n, rising = true, offsetHours = offsetHours)
        val sunset = computeEvent(LATITUDE, LONGITUDE, n, rising = false, offsetHours = offsetHours)
        // The day spans twice the hour angle, so cosH = 0 gives 90° × 2 / 15 = 12 h = 720 minutes.
        val dayMinutes = (acosDeg(cosH) * 2.0 / 15.0 * 60.0).roundToInt()
        return SunInfo(sunrise, sunset, dayMinutes)
    }

    private fun computeEvent(lat: Double, lng: Double, n: Double, rising: Boolean, offsetHours: Double): LocalTime {
        val raw = computeRaw(lat, lng, n, rising)
        // Raw 23.9 h UTC plus offset 8 gives 31.9, which wraps to 7.9 h, 474 minutes and 07:54.
        // The % 24 below turns a round-up to 1440 minutes into 00:00.
        val totalMinutes = ((raw + offsetHours).norm(24.0) * 60.0).roundToInt()
        return LocalTime.of((totalMinutes / 60) % 24, totalMinutes % 60)
    }

    /** 太阳时角的余弦值；超出 [-1, 1] 表示当天无日出/日落 */
    private fun computeCosH(lat: Double, lng: Double, n: Double, rising: Boolean): Double {
        val lngHour = lng / 15.0
        val t = n + ((if (rising) 6 else 18) - lngHour) / 24.0
        // M
        val m = 0.9856 * t - 3.289
        // L
        val lTrue = (m + 1.916 * sin(m.toRad()) + 0.020 * sin(2 * m.toRad()) + 282.634).norm(360.0)
        // cosH
        val sinDec = 0.39782 * sin(lTrue.toRad())
        val cosDec = cos(asin(sinDec))
        return (cos(ZENITH.toRad()) - sinDec * sin(lat.toRad())) / (cosDec * cos(lat.toRad()))
    }

    private fun computeRaw(lat: Double, lng: Double, n: Double, rising: Boolean): Double {
        val lngHour = lng / 15.0
        val t = n + ((if (rising) 6 else 18) - lngHour) / 24.0
        // M
        val m = 0.9856 * t - 3.289
        // L
        val lTrue = (m + 1.916 * sin(m.toRad()) + 0.020 * sin(2 * m.toRad()) + 282.634).norm(360.0)
        // RA
        val ra = atanDeg(0.91764 * tan(lTrue.toRad())).norm(360.0)
        // Moves the arctangent result into the same 90° quadrant as lTrue, then converts it to
        // hours: lTrue 100 gives ra ≈ 280.9, and adding 90 − 270 yields 100.9°, about 6.73 h.
        val raFixed = (ra + (floor(lTrue / 90.0) * 90.0 - floor(ra / 90.0) * 90.0)) / 15.0
        // cosH
        val sinDec = 0.39782 * sin(lTrue.toRad())
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(90.833.toRad()) - sinDec * sin(lat.toRad())) / (cosDec * cos(lat.toRad()))
        val h = acosDeg(cosH)
        // Rising takes the morning side, 360 − h, so sunrise and sunset lie symmetric about the
        // sun's transit.
        val hourAngle = if (rising) (360.0 - h) / 15.0 else h / 15.0
        val ut = hourAngle + raFixed - 0.06571 * t - 6.622 - lngHour
        return ut.norm(24.0)
    }

    private const val ZENITH = 90.833
    private const val DEG = Math.PI / 180.0

    private fun Double.toRad() = this * DEG
    private fun atanDeg(v: Double) = kotlin.math.atan(v) / DEG
    /**
     * Clamping keeps acos defined when rounding pushes the value just past ±1.
     */
    private fun acosDeg(v: Double) = acos(v.coerceIn(-1.0, 1.0)) / DEG
    /**
     * Always returns a remainder in [0, m), so -30 norm 360 gives 330.
     */
    private fun Double.norm(m: Double): Double {
        val d = this % m
        return if (d < 0.0) d + m else d
    }
}
