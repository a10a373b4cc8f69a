package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalTime

/**
 * The week-grid geometry model.
 *
 * All positions are in **ROW units**: a course resolved by sections *a..b* spans
 * `topRows = (a-1).toFloat(), heightRows = (b - a + 1).toFloat()`. Renderers multiply rows by the
 * current cell/row height, so this model is density‑ and pixel‑agnostic.
 *
 * Courses with exact start/end times are placed on the continuous time axis of [PeriodTimeline].
 *
 * This layer only computes **geometry** — it draws nothing; it reports the flags a renderer needs.
 */
object WeekGridModel {

    /** Tolerance in row units so exactly-abutting spans never read as overlap. */
    private const val EPS = 0.0001f

    /**
     * Resolve an item to its row interval on the continuous time axis.
     *
     * Items with exact times are placed by time. Items lacking exact times carry only section
     * numbers — resolve those to the **same** row semantics (section k → rows k-1..k) so they line
     * up with timed courses on the same ruler. Returns null when neither can be resolved.
     */
    fun intervalOf(item: GridItem, slots: List<TimeSlot>): GridInterval? {
        val rows = PeriodTimeline.rows(slots).size
        // Reversed section numbers are swapped, so 4..2 is read as 2..4.
        val a0 = minOf(item.startSection, item.endSection)
        val b0 = maxOf(item.startSection, item.endSection)
        val st = item.startTime
        val et = item.endTime
        if (st != null && et != null) {
            val startMin = PeriodTimeline.minuteOfDay(st)
            var endMin = PeriodTimeline.minuteOfDay(et)
            // An end at or before the start wraps past midnight.
            if (endMin <= startMin) endMin += (24 * 60)
            val top = PeriodTimeline.rowPositionOfMinutes(startMin, slots)
            // Clamping the bottom to the top keeps the interval's height from going negative.
            val bottom = PeriodTimeline.rowPositionOfMinutes(endMin, slots).coerceAtLeast(top)
            // A span with no visible height needs its own row to be drawn at all.
            val needsOwnRow = bottom - top <= EPS
            return GridInterval(top, bottom, needsOwnRow, false)
        }
        // The section path needs a section number of at least 1 and a non-empty timeline;
        // otherwise the item is not placed.
        if (a0 < 1 || rows == 0) return null
        // Section k covers rows k-1..k, so sections 3..4 give rows 2..4.
        val top = (a0 - 1).toFloat()
        val bottom = b0.toFloat()
        val rowsF = rows.toFloat()
        val visibleTop = top.coerceIn(0f, rowsF)
        // With 10 rows, sections 9..12 give rows 8..12, which become 8..10 and are flagged as
        // clipped.
        val visibleBottom = bottom.coerceIn(visibleTop, rowsF)
        // A section selection outside the visible timetable is clamped to the nearest visible
        // edge and flagged as clipped.
        return GridInterval(visibleTop, visibleBottom, false, top < 0f || bottom > rowsF)
    }

    /**
     * Pure overlap analysis over `(top, bottom)` spans (any monotone unit — pts, cells, dp).
     *
     * Walks spans sorted by (top, bottom, original index) and starts a new group whenever a span's
     * top is not before the running cluster end (the max bottom seen so far) — NOT just the previous
     * span's end — so every span that actually overlaps the cluster lands in the SAME group even when
     * it isn't adjacent in this sort order (e.g. `(0,10), (5,6), (3,8)` → one group of all three).
     * Returns groups of original indices, each sorted by (top, bottom, index).
     */
    fun overlapGroups(intervals: List<Pair<Float, Float>>): List<List<Int>> {
        val order = intervals.indices.sortedWith(
            compareBy({ intervals[it].first }, { intervals[it].second }, { it }),
        )
        val groups = mutableListOf<MutableList<Int>>()
        // The groups.isNotEmpty() check below means this starting value never decides anything;
        // the first span always opens a group.
        var clusterEnd = Float.NEGATIVE_INFINITY
        for (idx in order) {
            val (top, bottom) = intervals[idx]
            // Touching spans do not join a cluster: the new span must start more than EPS before
            // the running end, so (0,2) then (2,4) form two groups, while (0,10), (5,6), (3,8)
            // form one.
            if (groups.isNotEmpty() && top < clusterEnd - EPS) {
                groups.last().add(idx)
                clusterEnd = maxOf(clusterEnd, bottom)
            } else {
                groups.add(mutableListOf(idx))
                clusterEnd = bottom
            }
        }
        return groups.map { g -> g.sortedWith(compareBy({ intervals[it].first }, { intervals[it].second }, { it })) }
    }

    /**
     * For callers that only need **stacking groups**: item indices clustered by transitive row
     * overlap, each group's members in the stable (top, bottom, index) order. Item indices that
     * [intervalOf] cannot place are omitted.
     */
    fun groupsFor(items: List<GridItem>, slots: List<TimeSlot>): List<List<Int>> {
        val placed = items.mapIndexedNotNull { index, item ->
            intervalOf(item, slots)?.let { index to it }
        }
        if (placed.isEmpty()) return emptyList()
        // overlapGroups returns positions in placed; these are mapped back to indices in items.
        return overlapGroups(placed.map { it.second.topRows to it.second.bottomRows }).map { group ->
            group.map { placed[it].first }
        }
    }

    /**
     * Build the renderable groups/cells from already-resolved items.
     *
     * @param sideBySide false: every cell keeps full width in a single lane and carries its
     * position within the group's stack. true: lanes are assigned greedily by row overlap so
     * overlapping cells share the column.
     */
    fun build(
        items: List<GridItem>,
        slots: List<TimeSlot>,
        sideBySide: Boolean = false,
    ): List<GridGroup> {
        val placed = items.mapNotNull { item ->
            intervalOf(item, slots)?.let { Triple(item, it, it.topRows to it.bottomRows) }
        }
        if (placed.isEmpty()) return emptyList()

        val groupList = overlapGroups(placed.map { it.third })
        return groupList.mapIndexed { groupIndex, group ->
            val members = group.map { placed[it] }
            // Full-width path: every member owns the column (lane 0). Side-by-side path settles
            // greedy lanes.
            val laneOfMember = if (sideBySide) {
                assignLanes(members.map { (_, _, bounds) -> bounds })
            } else {
                members.map { 0 }
            }
            // The lane count is the highest lane plus one, so with three lanes each cell is 1/3
            // wide and lane 2 starts at about 0.667.
            val lanes = if (sideBySide) (laneOfMember.maxOrNull()?.plus(1) ?: 1) else 1
            val cells = members.mapIndexed { i, (item, interval, _) ->
                val lane = laneOfMember[i]
                val widthFraction = 1f / lanes
                GridCell(
                    item.key,
                    item.course,
                    groupIndex,
                    interval.topRows,
                    (interval.bottomRows - interval.topRows).coerceAtLeast(0f),
                    lane,
                    lanes,
                    lane * widthFraction,
                    widthFraction,
                    // Position within the group's stack; side-by-side cells don't stack.
                    if (sideBySide) 0 else i,
                    interval.needsOwnRow,
                    interval.clipped,
                )
            }
            GridGroup(
                groupIndex,
                cells,
                cells.minOf { it.topRows },
                cells.maxOf { it.topRows + it.heightRows },
                cells.size > 1,
            )
        }
    }

    /**
     * Build one day's groups from raw [Course]s, a convenience wrapper over [build].
     * Courses inactive in [week] are dropped first; items with resolved exact times place by time,
     * everything else resolves to its section numbers.
     */
    fun buildForDay(
        courses: List<Course>,
        slots: List<TimeSlot>,
        week: Int? = null,
        exactTimes: Map<String, Pair<LocalTime, LocalTime>> = emptyMap(),
        sideBySide: Boolean = false,
    ): List<GridGroup> {
        // No school week selected means no course is shown.
        if (week == null) return emptyList()
        val items = courses
            .filter { ScheduleCalendar.isActiveInWeek(it, week) }
            .map { course ->
                val (s, e) = exactTimes[course.id] ?: null to null
                GridItem(course.id, course.startSection, course.endSection, s, e, course)
            }
        return build(items, slots, sideBySide)
    }

    /**
     * Build every weekday's groups in one call. Empty days yield an empty group list so every slot
     * of [days] is present in the result; without a selected week the result is empty.
     */
    fun buildWeek(
        courses: List<Course>,
        slots: List<TimeSlot>,
        week: Int?,
        days: IntRange = 1..7,
        exactTimes: Map<String, Pair<LocalTime, LocalTime>> = emptyMap(),
        sideBySide: Boolean = false,
    ): Map<Int, List<GridGroup>> {
        if (week == null) return emptyMap()
        return buildMap {
            for (day in days) {
                // Every day in days gets an entry, even when it has no courses, so renderers can
                // index any day directly.
                put(day, buildForDay(courses.filter { it.day == day }, slots, week, exactTimes, sideBySide))
            }
        }
    }

    /**
     * Greedy lane assignment over a group. Members arrive sorted by (top, bottom); each goes to the
     * lowest lane whose current occupant ends at or before its top (within [EPS]), else opens a new
     * lane. Spans that merely touch reuse the lane.
     */
    private fun assignLanes(intervals: List<Pair<Float, Float>>): List<Int> {
        val laneEnds = ArrayList<Float>()           // lane -> bottom edge of its current occupant
        return intervals.map { (topF, bottomF) ->
            var lane = 0
            // A lane is reused when its occupant ends no later than top + EPS. For (0,4), (1,3),
            // (3,5): the first goes to lane 0, the second to lane 1, and the third also to lane 1
            // because that lane ends at 3.
            while (lane < laneEnds.size && laneEnds[lane] > topF + EPS) {
                lane += 1
            }
            if (lane == laneEnds.size) laneEnds.add(bottomF) else laneEnds[lane] = maxOf(laneEnds[lane], bottomF)
            lane
        }
    }
}
