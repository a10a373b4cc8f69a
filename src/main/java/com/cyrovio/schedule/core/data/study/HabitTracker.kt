/*
 * Records per-habit check-in dates against a fixed clock and derives streaks, consistency and
 * reward points from them. Edits never mutate: checkIn and undoCheckIn return a new map, which
 * must go into a new tracker before the other methods see it. rewardPoints builds on streak, and
 * totalRewardPoints sums it over every habit.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** 纯函数的打卡签到历史追踪器：签到、撤销签到、连续天数、统计。 */
class HabitTracker(
    habits: List<StudyHabit>,
    private val checkIns: Map<String, Set<LocalDate>>,
    private val now: LocalDateTime,
) {
    val items: List<StudyHabit> = habits.toList()
    /** 复制每个日期集合，避免外部可变集合事后改动记录。 */
    val records: Map<String, Set<LocalDate>> = checkIns.mapValues { it.value.toSet() }

    fun byId(id: String): StudyHabit? = items.find { it.id == id }

    fun checkInsOf(id: String): List<LocalDate> = records[id].orEmpty().sorted()

    /** 签到。已经签到过的日期不重复写入，也绝不产生副作用。 */
    fun checkIn(id: String, date: LocalDate = now.toLocalDate()): Map<String, Set<LocalDate>> {
        val current = records[id].orEmpty()
        // A repeated date returns the existing map unchanged.
        if (date in current) return records
        // Only this id's entry is replaced with the enlarged set, and the other entries carry
        // over.
        return records + (id to current + date)
    }

    /** 撤销签到。 */
    fun undoCheckIn(id: String, date: LocalDate = now.toLocalDate()): Map<String, Set<LocalDate>> {
        val current = records[id].orEmpty()
        if (date !in current) return records
        return records + (id to current - date)
    }

    /**
     * 当前连续天数。口径：如果今天已签到，从今天数；如果今天还没签到，从昨天数——
     * 这样今天尚未签到时连续天数不会被清零。
     */
    fun streak(id: String): Int {
        val set = records[id].orEmpty()
        if (set.isEmpty()) return 0
        val today = now.toLocalDate()
        // If today is unchecked but yesterday is checked, counting starts from yesterday, so
        // yesterday plus the day before gives 2.
        var cursor = when {
            today in set -> today
            today.minusDays(1) in set -> today.minusDays(1)
            else -> return 0
        }
        var count = 0
        while (cursor in set) {
            count++
            cursor = cursor.minusDays(1)
        }
        return count
    }

    /** 历史最长连续天数。 */
    fun bestStreak(id: String): Int {
        val sorted = records[id].orEmpty().sorted()
        if (sorted.isEmpty()) return 0
        var longest = 1
        var current = 1
        for (i in 1 until sorted.size) {
            // Sorted set dates are distinct, so a one-day gap extends the run and any larger gap
            // restarts it. Days 1, 2, 3 and 5 give 3.
            if (ChronoUnit.DAYS.between(sorted[i - 1], sorted[i]) == 1L) {
                current++
                if (current > longest) longest = current
            } else {
                current = 1
            }
        }
        return longest
    }

    /** 最近 [days] 天里应签到的日子里实际签上了多少，返回 0.0..1.0。 */
    fun consistency(id: String, days: Int = 30): Float {
        val habit = items.find { it.id == id } ?: return 0f
        val today = now.toLocalDate()
        // With days = 30, from is 29 days before today. Zero or negative days clamp to from =
        // today.
        val from = today.minusDays((days - 1).coerceAtLeast(0).toLong())
        val due = habit.occurrencesBetween(from, today.plusDays(0))
        if (due.isEmpty()) return 0f
        // Recorded dates outside the due occurrences are ignored, so 12 hits among 20 due days
        // gives 0.6.
        val done = records[id].orEmpty().count { it in due }
        return done.toFloat() / due.size
    }

    /** 指定日期应打卡但还没打卡的习惯。 */
    fun pendingToday(date: LocalDate = now.toLocalDate()): List<StudyHabit> =
        items.filter { it.occursOn(date) && records[it.id]?.contains(date) != true }

    /** 今天已完成哪些。 */
    fun doneToday(date: LocalDate = now.toLocalDate()): List<StudyHabit> =
        items.filter { it.occursOn(date) && records[it.id]?.contains(date) == true }

    /**
     * 奖励点数 = 连续打卡的里程碑累计。口径保守：每连续 7 天 +10 分，封顶 50。
     */
    fun rewardPoints(id: String): Int {
        val streak = streak(id)
        if (streak <= 0) return 0
        // Only whole weeks count: streak 20 gives 20, streak 40 gives 50, and streak 49 would give
        // 70 but is capped at 50.
        return ((streak / 7) * 10).coerceAtMost(50)
    }

    fun totalRewardPoints(): Int = items.sumOf { rewardPoints(it.id) }
}
