/*
 * Builds quiet-time windows around scheduled lessons. compute widens each lesson by clamped
 * margins over ten days and merges overlaps, and computeFromPrefs supplies those margins from
 * settings. isQuietNow tests one instant against the result. Windows are rebuilt on every call and
 * nothing is cached.
 */
package com.cyrovio.schedule.core.reminder

import android.content.Context

import com.cyrovio.schedule.core.storage.AppPreferences

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** “静音时段”：算出上课期间的静音时间窗。
 *
 *  口径为课表里的课：每门课的开始时刻提前、结束时刻延后所得的区间并集，
 *  课程数据取自 [ReminderScheduler.lessonsFor]。 */
object CourseQuietHours {

    /** 一段静音窗口，[start]/[end] 为绝对毫秒时间戳。`start >= end` 的区间由 [compute]
     *  过滤，不会出现在结果里。 */
    data class Window(val start: Long, val end: Long) {
        /**
         * Half-open: an instant equal to end falls outside the window.
         */
        operator fun contains(now: Long): Boolean = now in start until end
    }

    /** 按给定的 [advanceMinutes] / [delayMinutes] 算出静音窗口列表。
     *
     *  扫描 [today] 起前 1 天到后 8 天，每天的课段提前 [advanceMinutes]、延后 [delayMinutes] 后，
     *  将余下区间按时间排序并合并相接/重叠的区段。分钟数会被钳制到 0..30。 */
    fun compute(
        context: Context,
        advanceMinutes: Int,
        delayMinutes: Int,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Window> {
        // For example, 45 clamps to 30, giving 1,800,000 ms; a negative value becomes 0.
        val advance = advanceMinutes.coerceIn(0, 30) * 60_000L
        val delay = delayMinutes.coerceIn(0, 30) * 60_000L
        // Offsets -1..8 cover ten calendar days, from yesterday through eight days ahead.
        return (-1L..8L)
            .asSequence()
            .flatMap { offset -> ReminderScheduler.lessonsFor(context, today.plusDays(offset), zone).asSequence() }
            .map { lesson -> Window(lesson.startMillis - advance, lesson.endMillis + delay) }
            .filter { window -> window.end > window.start }
            .sortedBy { window -> window.start }
            .fold(mutableListOf<Window>()) { merged, window ->
                val last = merged.lastOrNull()
                // Because the windows are sorted by start, a comparison with the last merged
                // window is enough. For example, 8:00–9:40 and 9:40–10:30 become 8:00–10:30, since
                // an equal boundary also merges.
                if (last != null && window.start <= last.end) {
                    // 与上一段相接/重叠：并进同一段。
                    merged[merged.lastIndex] = last.copy(end = maxOf(last.end, window.end))
                } else {
                    merged += window
                }
                merged
            }
    }

    /** 从偏好读取提前/延后分钟数后算出静音窗口列表；未开启静音时返回空列表。 */
    fun computeFromPrefs(context: Context, today: LocalDate = LocalDate.now()): List<Window> {
        val prefs = AppPreferences(context)
        // When quiet mode is off, lessons are never loaded.
        if (!prefs.quietEnabled) return emptyList()
        return compute(context, prefs.quietAdvanceMinutes, prefs.quietDelayMinutes, today)
    }

    /** [now] 当前所处的静音窗口；不在任何窗口内时返回 null。 */
    fun currentWindow(windows: List<Window>, now: Long = System.currentTimeMillis()): Window? =
        windows.firstOrNull { it.contains(now) }

    /** 便捷判定：[now] 是否处于任一静音时段（默认取系统时钟）。 */
    fun isQuietNow(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // today is derived from now, not the current date, so a caller-supplied time scans the
        // days around that time.
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        return currentWindow(computeFromPrefs(context, today), now) != null
    }
}
