/*
 * Describes a campus safety notice whose active window runs from the publish date for
 * effectiveDays days.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 校园安全通告。 */
data class SafetyBulletin(
    val id: String,
    val title: String,
    val body: String,
    val level: BulletinLevel,
    /** 发布日期。 */
    val publishedAt: LocalDate,
    /** 生效天数，超过后 isActive 返回 false。 */
    val effectiveDays: Int = 7,
    /** 影响区域。 */
    val area: String = "全校",
    val contact: String = "",
) {
    /**
     * The end day counts as active: published on day 0 with 7 days, it is active through day 7 and
     * inactive from day 8.
     */
    fun isActive(today: LocalDate): Boolean =
        !today.isAfter(publishedAt.plusDays(effectiveDays.toLong()))

    fun remainingDays(today: LocalDate): Int {
        val end = publishedAt.plusDays(effectiveDays.toLong())
        // Counts whole days to the end, clamped at zero, so the last active day gives 0.
        return ChronoUnit.DAYS.between(today, end).coerceAtLeast(0L).toInt()
    }
}
