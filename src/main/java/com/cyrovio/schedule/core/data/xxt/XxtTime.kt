/*
 * Parses loosely typed timestamps into epoch milliseconds and computes day and week boundaries and
 * remaining-time labels, using the system zone unless given one. parseTimestamp sends numbers
 * straight to fromNumber and text to parseTimestampText. parseTimestampText tries numeric text
 * first, then the strict date-time patterns in list order, then a date-only pattern. fromNumber
 * decides from a number's magnitude whether it holds seconds or milliseconds. The boundary helpers
 * all work through the local date in the zone, so days and weeks follow calendar midnights rather
 * than fixed 24-hour steps.
 */
package com.cyrovio.schedule.core.data.xxt

import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs

object XxtTime {
    /**
     * Numbers from MIN_SECONDS up to MIN_MILLIS count as seconds, and numbers from MIN_MILLIS up
     * to MAX_MILLIS count as milliseconds; anything outside gives null.
     */
    private const val MIN_SECONDS = 1_000_000_000.0
    private const val MIN_MILLIS = 100_000_000_000.0
    private const val MAX_MILLIS = 10_000_000_000_000.0

    /**
     * STRICT resolution with uuuu makes impossible dates, such as a 31st in a 30-day month, fail
     * instead of being adjusted; single-digit months, days and hours are accepted.
     */
    private val dateTimeFormatters = listOf(
        "uuuu-M-d H:mm:ss",
        "uuuu-M-d H:mm",
        "uuuu-M-d'T'H:mm:ss",
        "uuuu-M-d'T'H:mm",
    ).map(::formatter)
    private val dateFormatter = formatter("uuuu-M-d")

    fun parseTimestamp(value: Any?, zone: ZoneId = ZoneId.systemDefault()): Long? = when (value) {
        null -> null
        is Number -> value.toDouble().fromNumber()
        is String -> parseTimestampText(value, zone)
        else -> null
    }

    fun parseTimestampText(text: String?, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Numeric text is tried before any pattern, so digit-only text is never read as a date.
        trimmed.fromNumberText()?.let { return it }
        for (formatter in dateTimeFormatters) {
            try {
                return LocalDateTime.parse(trimmed, formatter).atZone(zone).toInstant().toEpochMilli()
            } catch (e: DateTimeException) {
            }
        }
        // Text holding only a date resolves to the midnight that starts that day in zone.
        try {
            return LocalDate.parse(trimmed, dateFormatter)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
        } catch (e: DateTimeException) {
        }
        return null
    }

    private fun String.fromNumberText(): Long? {
        toLongOrNull()?.let { return it.toDouble().fromNumber() }
        return toDoubleOrNull()?.fromNumber()
    }

    // Values in the millisecond range are kept; values in the second range are scaled to milliseconds.
    private fun Double.fromNumber(): Long? {
        if (!isFinite() || this <= 0) return null
        val absoluteValue = abs(this)
        return when {
            // The two ranges share 100_000_000_000, and this branch is checked first, so that
            // exact value is kept as milliseconds. By contrast, 1_700_000_000 falls in the seconds
            // range and becomes 1_700_000_000_000.
            absoluteValue in MIN_MILLIS..MAX_MILLIS -> toLong()
            absoluteValue in MIN_SECONDS..MIN_MILLIS -> (this * 1_000.0).toLong()
            else -> null
        }
    }

    fun remaining(deadlineAtMillis: Long?, nowMillis: Long): String {
        if (deadlineAtMillis == null) return "无截止时间"
        val remainingMillis = deadlineAtMillis - nowMillis
        if (remainingMillis <= 0) return "已过期"
        // Partial minutes round up, so 61 seconds left shows 2 minutes and a future deadline never
        // shows 0.
        var remainingMinutes = remainingMillis / 60_000L
        if (remainingMillis % 60_000L != 0L) remainingMinutes += 1L
        if (remainingMinutes < 60L) return "$remainingMinutes 分钟"
        if (remainingMinutes < 24L * 60L) {
            val hours = remainingMinutes / 60L
            val minutes = remainingMinutes % 60L
            return if (minutes == 0L) "$hours 小时" else "$hours 小时 $minutes 分钟"
        }
        // The day form drops leftover minutes: 1_500 minutes shows 1 day 1 hour, and exactly 1_440
        // shows days only.
        val days = remainingMinutes / (24L * 60L)
        val hours = remainingMinutes % (24L * 60L) / 60L
        return if (hours == 0L) "$days 天" else "$days 天 $hours 小时"
    }

    fun startOfDay(millis: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(millis)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    /**
     * Moves by calendar date, not by 24 hours, so the result is the next local midnight even
     * across a daylight-saving change.
     */
    fun startOfNextDay(millis: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        plusDays(millis, 1L, zone)

    fun plusDays(millis: Long, days: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(millis)
            .atZone(zone)
            .toLocalDate()
            .plusDays(days)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    fun startOfWeek(millis: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        weekStartDate(millis, zone)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    /**
     * The end is exclusive: it is the Monday midnight after the week that holds millis.
     */
    fun endOfWeek(millis: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        weekStartDate(millis, zone)
            .plusDays(7L)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()

    fun isSameWeek(firstMillis: Long, secondMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        weekStartDate(firstMillis, zone) == weekStartDate(secondMillis, zone)

    /**
     * Half-open range from today's local midnight up to, but not including, the next one.
     */
    fun isToday(millis: Long, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        millis >= startOfDay(nowMillis, zone) && millis < startOfNextDay(nowMillis, zone)

    /**
     * Weeks start on Monday, and a Monday maps to itself.
     */
    private fun weekStartDate(millis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(millis)
            .atZone(zone)
            .toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun formatter(pattern: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT)
}
