/*
 * Builds a weekday-by-section heatmap model from study sessions and the class timetable. build
 * turns timetable slots into per-section minutes with durationsOf, sums minutes, class counts and
 * distinct weeks per (weekday, section) cell, and grades each cell with levelOf against the
 * busiest cell. Day and section totals come from those cells. freeSlotsOf then scans each weekday
 * for runs of sections without classes and returns the best-scoring runs.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.model.TimeSlot
import kotlin.math.ceil

/** 根据统计快照与课程时间表构建热力图与连空档（纯函数）。 */
object HeatmapBuilder {
    /**
     * Free runs whose summed section durations fall below this are dropped before scoring.
     */
    const val MIN_FREE_MINUTES = 45
    const val FREE_SLOT_LIMIT = 8
    /**
     * Added when a free run spans three or more sections.
     */
    const val LONG_RUN_BONUS = 30
    const val AFTERNOON_BONUS = 20
    /**
     * Evening runs (start section 9 or later) also meet the afternoon test, so they gain 30 in
     * total.
     */
    const val EVENING_BONUS = 10

    /**
     * @param sectionCount 热力图的总节次（列数），至少取 1。
     */
    fun build(stats: StudyStats, slots: List<TimeSlot>, sectionCount: Int = 11): HeatmapModel {
        // A zero or negative sectionCount still yields one column.
        val columnCount = sectionCount.coerceAtLeast(1)
        val sections = (1..columnCount).toList()
        val weekdays = (1..7).toList()
        val durationBySection = durationsOf(slots)

        // Weeks are kept as a set, so avgMinutes divides by distinct weeks; two sessions in one
        // cell in the same week count that week once.
        val weeksByCell = HashMap<Pair<Int, Int>, MutableSet<Any>>()
        val minutesBy = HashMap<Pair<Int, Int>, Int>()
        val classCountsBy = HashMap<Pair<Int, Int>, Int>()
        for (session in stats.sessions) {
            // A session stored as 5..3 is treated as 3..5.
            val start = minOf(session.startSection, session.endSection)
            val end = maxOf(session.startSection, session.endSection)
            if (start > end) continue
            for (section in start..end) {
                // Sections beyond columnCount are skipped and add to no total.
                if (section !in sections) continue
                val key = session.weekday to section
                // A section missing from the timetable adds 0 minutes but still counts as a class.
                minutesBy[key] = (minutesBy[key] ?: 0) + (durationBySection[section] ?: 0)
                classCountsBy[key] = (classCountsBy[key] ?: 0) + 1
                weeksByCell.getOrPut(key) { linkedSetOf() }.add(session.week)
            }
        }

        // Stays 0 when no session lands in the grid, which makes every level 0.
        val maxMinutes = minutesBy.values.maxOrNull() ?: 0
        val cells = weekdays.flatMap { weekday ->
            sections.map { section ->
                val key = weekday to section
                val minutes = minutesBy[key] ?: 0
                val weeks = weeksByCell[key]?.size ?: 0
                HeatCell(
                    weekday = weekday,
                    section = section,
                    minutes = minutes,
                    avgMinutes = if (weeks == 0) 0 else minutes / weeks,
                    classCount = classCountsBy[key] ?: 0,
                    level = levelOf(minutes, maxMinutes),
                )
            }
        }
        val dayTotals = weekdays.map { weekday ->
            val dayCells = cells.filter { it.weekday == weekday }
            HeatDay(weekday = weekday, minutes = dayCells.sumOf { it.minutes }, classCount = dayCells.sumOf { it.classCount })
        }
        val sectionTotals = sections.map { section -> cells.filter { it.section == section }.sumOf { it.minutes } }
        val grid = HeatGrid(rows = weekdays, columns = sections, cells = cells, maxMinutes = maxMinutes, maxLevel = LEVEL_COUNT)
        val freeSlots = freeSlotsOf(weekdays, sections, cells, durationBySection)

        return HeatmapModel(
            grid = grid,
            dayTotals = dayTotals,
            sectionTotals = sectionTotals,
            freeSlots = freeSlots,
            totalMinutes = stats.totalMinutes,
            busiestWeekday = dayTotals.filter { it.minutes > 0 }.maxByOrNull { it.minutes }?.weekday,
            quietestWeekday = dayTotals.filter { it.minutes > 0 }.minByOrNull { it.minutes }?.weekday,
            longestFreeSlot = freeSlots.maxByOrNull { it.minutes },
            hasData = stats.classCount > 0,
        )
    }

    /** 0 表示无课；其余按占最大分钟数的比例分为 1..LEVEL_COUNT 级。 */
    fun levelOf(minutes: Int, maxMinutes: Int): Int {
        if (minutes <= 0 || maxMinutes <= 0) return 0
        val ratio = minutes.toDouble() / maxMinutes
        // With max 120: 30 minutes gives 0.25*4 = 1.0, level 1; 31 minutes rounds up to level 2;
        // 120 gives level 4.
        return ceil(ratio * LEVEL_COUNT).toInt().coerceIn(1, LEVEL_COUNT)
    }

    fun durationsOf(slots: List<TimeSlot>): Map<Int, Int> =
        PeriodTimeline.rows(slots).associate { (section, start, end) ->
            val endMinute = if (end < start) end + 1_440 else end
            // If two rows share a section, associate keeps the later one.
            section to (endMinute - start)
        }

    /** 每天连续空档编号 → 分组，保留总空闲 ≥ MIN_FREE_MINUTES 的段，按分数降序排前 FREE_SLOT_LIMIT 个。 */
    fun freeSlotsOf(
        rows: List<Int>,
        columns: List<Int>,
        cells: List<HeatCell>,
        durations: Map<Int, Int>,
    ): List<FreeSlot> {
        val lastSection = columns.maxOrNull() ?: 0
        val all = rows.flatMap { weekday ->
            val busySections = cells
                .filter { it.weekday == weekday && it.classCount > 0 }
                .map { it.section }
                .toSet()
            // A run opens at the first free section and closes just before the next busy one:
            // columns 1..11 with busy {3, 4} give 1..2 and 5..11.
            val runs = buildList<IntRange> {
                var runStart = -1
                columns.forEach { section ->
                    if (section in busySections) {
                        if (runStart >= 0) add(runStart until section)
                        runStart = -1
                    } else if (runStart < 0) runStart = section
                }
                // A run still open at the end of the day extends to the last section.
                if (runStart >= 0) add(runStart..lastSection)
            }
            runs.map { run ->
                val runSections = run.toList()
                // Sections without a duration add nothing, so a long run can still miss the
                // threshold.
                val minutes = runSections.sumOf { durations[it] ?: 0 }
                Triple(weekday, run, Pair(minutes, runSections.size))
            }
        }
        // Kept runs are ordered by score, then minutes, then earlier weekday and start section,
        // and only the first FREE_SLOT_LIMIT are returned.
        return all
            .filter { it.third.first >= MIN_FREE_MINUTES }
            .map { (weekday, run, meta) ->
                val minutes = meta.first
                val sectionCount = meta.second
                val startSection = run.first
                val isAfternoon = startSection >= 5
                val isEvening = startSection >= 9
                // True when the run reaches the day's last section, which adds 10 to the score.
                val tilStart = run.last >= lastSection
                // A run 5..8 with 180 minutes scores 180 + 30 + 20 = 230.
                val score = minutes +
                    (if (sectionCount >= 3) LONG_RUN_BONUS else 0) +
                    (if (isAfternoon) AFTERNOON_BONUS else 0) +
                    (if (isEvening) EVENING_BONUS else 0) +
                    (if (tilStart) 10 else 0)
                val phase = when {
                    isEvening -> "，晚上时段"
                    isAfternoon -> "，下午时段"
                    else -> "，上午时段"
                }
                val label = "${StatsTime.weekdayLabel(weekday)}连空 $sectionCount 节$phase"
                FreeSlot(weekday, run.first, run.last, minutes, score, label)
            }
            .sortedWith(compareByDescending<FreeSlot> { it.score }
                .thenByDescending { it.minutes }
                .thenBy { it.weekday }
                .thenBy { it.startSection })
            .take(FREE_SLOT_LIMIT)
    }

    /**
     * Also passed to the grid as maxLevel.
     */
    const val LEVEL_COUNT = 4
}
