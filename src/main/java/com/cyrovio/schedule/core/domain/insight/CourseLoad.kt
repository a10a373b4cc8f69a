/*
 * Scores how heavily each course weighs on the timetable and finds pairs of courses taught back to
 * back on the same day. compute builds StudyStats and passes it to from, which groups the sessions
 * by course, measures each group's block shape with blockShape, turns that into a score with
 * scoreOf and sorts the entries. detectStacks works only on the raw course list and totalWeeks, so
 * it never sees sessions or holiday entries. The object holds no state, so calls need no
 * particular order.
 */
package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import kotlin.math.roundToInt

/**
 * 单门课程的压力分——把 [StudyStats] 的时长数据与"有没有堵成一坨"的结构信息
 * 归一成同一把尺子,排序后就能直接回答"哪门课最拖全天"。
 *
 * 公式(详见 [scoreOf]):
 *
 * ```
 * score = weeklyMinutes
 *       + blockExtra * max(0, maxBlockSpan - 1)
 *       + separateBlock * max(0, blocksPerWeek)
 * ```
 *
 * 直白的解释:
 *
 * - `weeklyMinutes` 是基线——每周总累积多少分钟
 * - `maxBlockSpan`  = 单次上课最长连续堵了多少节
 * - `blocksPerWeek` = 一周里被分成几坨(同一天内节次接续的算一坨)
 * - 系数:`blockExtra=4`(多连一节 +4 分,多连两节 +8 分);`separateBlock=10`(每一坨 +10 分)
 *
 * 默认阈值 [HEAVY_SCORE] = 300,含义见 [HEAVY_SCORE_RATIONALE]。
 */
object CourseLoad {

    /** 连堵每多一节的加成(+4)。 */
    const val EXTRA_SECTION_SCORE: Int = 4

    /** 一周里每一坨的加成(1 坨 +10,2 坨 +20)。 */
    const val SEPARATE_BLOCK_SCORE: Int = 10

    /** 重压课门槛:分数达到即视为重课。 */
    const val HEAVY_SCORE: Int = 300

    /** 描述性文案,解释 [HEAVY_SCORE] 的含义。 */
    const val HEAVY_SCORE_RATIONALE: String = "300 分 ≈ 每周 5 小时课再加两次独立往返；达到即视为重课"

    /**
     * 计算单门课程的 raw score。跨度加成与坨数加成都截到非负,
     * 避免极端输入让这两项把分数拉成负数。
     */
    fun scoreOf(weeklyMinutes: Int, maxBlockSpan: Int, blocksPerWeek: Int): Int {
        // A span of 0 or 1 adds nothing. For example, scoreOf(200, 3, 2) = 200 + 4*2 + 10*2 = 228,
        // which is below HEAVY_SCORE, so the course is not heavy.
        val span = (maxBlockSpan - 1).coerceAtLeast(0)
        val blocks = blocksPerWeek.coerceAtLeast(0)
        return weeklyMinutes + EXTRA_SECTION_SCORE * span + SEPARATE_BLOCK_SCORE * blocks
    }

    /**
     * 公开入口。一步从课程表 + 起始日期 + 周数算完;详细数据由 [StudyStats.compute] 提供。
     */
    fun compute(
        courses: List<Course>,
        slots: List<TimeSlot>,
        semesterStart: String?,
        totalWeeks: Int,
        entries: List<HolidayStore.HolidayEntry> = emptyList(),
    ): CourseLoadReport = from(
        stats = StudyStats.compute(courses, slots, semesterStart.orEmpty(), totalWeeks, entries),
        courses = courses,
        totalWeeks = totalWeeks,
    )

    /**
     * 直接从已算好的 [StudyStats] 派生;[totalWeeks] 缺省取 `stats.weeks.size`。
     *
     * 没有任何 session 的课不会出现在 [CourseLoadReport.entries] 里。
     *
     * 排序:score DESC → weeklyMinutes DESC → courseId ASC。
     */
    fun from(
        stats: StudyStats,
        courses: List<Course>,
        totalWeeks: Int = stats.weeks.size,
    ): CourseLoadReport {
        // Only courses that have at least one session get a group, which is why session-less
        // courses drop out of the report.
        val sessionsByCourse = stats.sessions.groupBy { it.courseId }
        val entries = sessionsByCourse
            .map { (courseId, sessions) ->
                val course = stats.course(courseId)
                // The shape is measured on this course's sessions alone, across every week present
                // in stats.
                val block = blockShape(sessions)
                val score = scoreOf(
                    weeklyMinutes = course?.weeklyMinutes ?: 0,
                    maxBlockSpan = block.maxSpan,
                    blocksPerWeek = block.maxBlocks,
                )
                // When stats has no per-course summary, the fields fall back to session data and
                // weeklyMinutes becomes 0, so the score then comes only from the span and block
                // terms. sessions.first() cannot fail because groupBy never makes an empty group.
                CourseLoadEntry(
                    courseId = courseId,
                    courseName = course?.courseName ?: sessions.first().courseName,
                    minutes = course?.minutes ?: sessions.sumOf { it.minutes },
                    weeklyMinutes = course?.weeklyMinutes ?: 0,
                    activeWeeks = course?.activeWeeks ?: 0,
                    maxBlockSpan = block.maxSpan,
                    blocksPerWeek = block.maxBlocks,
                    meetingDaysPerWeek = block.maxDays,
                    score = score,
                    heavy = score >= HEAVY_SCORE,
                    shareText = course?.shareText ?: "0.0%",
                )
            }.sortedWith(
                compareByDescending<CourseLoadEntry> { it.score }
                    .thenByDescending { it.weeklyMinutes }
                    .thenBy { it.courseId },
            )

        // Stacks use the weeks listed on each Course, filtered to 1..totalWeeks, not the scheduled
        // sessions.
        val stacks = detectStacks(courses, totalWeeks)
        // totalWeeklyMinutes sums only the listed entries, so courses without sessions contribute
        // nothing.
        return CourseLoadReport(
            entries = entries,
            stacks = stacks,
            totalWeeklyMinutes = entries.sumOf { it.weeklyMinutes },
            heavyThreshold = HEAVY_SCORE,
        )
    }

    /**
     * 在某门课的全部 session 里:最长单坨节数 + 一周最大坨数 + 一周最多上课天数。
     *
     * 算法:按周分组,再按星期分组,组内按 (较小节次, 较大节次) 升序扫一遍,
     * 节次不接续就结束当前一坨。
     * - `maxBlocks` 取坨数最多的那一周;`maxSpan` 是任何一坨的最长节数。
     */
    private fun blockShape(sessions: List<StudySession>): BlockShape {
        var maxSpan = 0
        var maxBlocks = 0
        var maxDays = 0
        for (byWeek in sessions.groupBy { it.week }.values) {
            // Counts the distinct weekdays in this week, and maxDays keeps the largest count over
            // all weeks.
            maxDays = maxOf(maxDays, byWeek.map { it.weekday }.distinct().size)
            var blocksInWeek = 0
            for (byDay in byWeek.groupBy { it.weekday }.values) {
                // -1 marks that no block is open yet, which assumes section numbers are never
                // negative.
                var lo = -1
                var hi = -1
                // Sessions are sorted by their lower section, then their higher one, so a single
                // forward scan can merge them. Reversed start/end pairs are normalised with
                // min/max.
                for (s in byDay.sortedWith(compareBy({ minOf(it.startSection, it.endSection) }, { maxOf(it.startSection, it.endSection) }))) {
                    val sLo = minOf(s.startSection, s.endSection)
                    val sHi = maxOf(s.startSection, s.endSection)
                    if (lo < 0) {
                        lo = sLo
                        hi = sHi
                    } else if (sLo <= hi + 1) {
                        // Overlapping or directly adjacent sections extend the open block. For
                        // example, sections 1-2 followed by 3-4 give a block from 1 to 4, a span
                        // of 4.
                        hi = maxOf(hi, sHi)
                    } else {
                        // A gap closes the current block. For example, after 1-4, a session at 6-7
                        // starts a second block.
                        blocksInWeek++
                        maxSpan = maxOf(maxSpan, hi - lo + 1)
                        lo = sLo
                        hi = sHi
                    }
                }
                // Closes the block still open when the day's scan ends.
                if (lo >= 0) {
                    blocksInWeek++
                    maxSpan = maxOf(maxSpan, hi - lo + 1)
                }
            }
            // Keeps the largest number of blocks in any one week, not a total across weeks.
            maxBlocks = maxOf(maxBlocks, blocksInWeek)
        }
        return BlockShape(maxSpan = maxSpan, maxBlocks = maxBlocks, maxDays = maxDays)
    }

    private data class BlockShape(
        val maxSpan: Int,
        val maxBlocks: Int,
        val maxDays: Int,
    )

    /**
     * 检测同一天里两门课首尾相接(后一门的起始节正好是前一门结束节 + 1)的情况。
     *
     * 约束:
     * - 两门课必须在同一天,且 ID 不同
     * - 两门课在 1..totalWeeks 内的共同周集合非空才入列
     * - 结果按 (day, meetingSection, firstCourseId, secondCourseId) 排序
     */
    private fun detectStacks(courses: List<Course>, totalWeeks: Int): List<CourseStack> {
        val out = ArrayList<CourseStack>()
        val n = courses.size
        for (i in 0 until n) {
            // Each unordered pair of courses is visited exactly once.
            for (j in i + 1 until n) {
                val a = courses[i]
                val b = courses[j]
                if (a.day != b.day) continue
                // Skips two entries that share one ID, so a course never stacks with itself.
                if (a.id == b.id) continue
                // 顺序对齐 (early, later)
                val early: Course
                val later: Course
                // The course with the lower starting section comes first. On a tie, a stays first.
                if (minOf(a.startSection, a.endSection) <= minOf(b.startSection, b.endSection)) { early = a; later = b } else { early = b; later = a }
                val earlyEnd = maxOf(early.startSection, early.endSection)
                val laterStart = minOf(later.startSection, later.endSection)
                // If early ends at section 2, a later start at 3 counts as a stack. A start at 4,
                // or any overlap, does not.
                if (laterStart != earlyEnd + 1) continue // 必须正好是"连着堆"而不是空着一大段再起

                // The weeks both courses meet, restricted to 1..totalWeeks, with duplicates
                // removed and sorted ascending.
                val shared = early.weeks
                    .filter { it in later.weeks && it in 1..totalWeeks }
                    .distinct()
                    .sorted()
                if (shared.isEmpty()) continue
                out += CourseStack(
                    day = a.day,
                    firstCourseId = early.id,
                    firstCourseName = early.name,
                    secondCourseId = later.id,
                    secondCourseName = later.name,
                    meetingSection = laterStart,
                    weeks = shared,
                )
            }
        }
        /**
         * Sorting makes the output independent of the input order of courses.
         */
        return out.sortedWith(
            compareBy({ it.day }, { it.meetingSection }, { it.firstCourseId }, { it.secondCourseId }),
        )
    }

    /**
     * 便捷聚合:把列表压到"平均每门课多少分",四舍五入;空列表返回 0。
     */
    fun averageScore(entries: List<CourseLoadEntry>): Int =
        if (entries.isEmpty()) 0 else entries.map { it.score }.average().roundToInt()
}
