/*
 * Turns one week of schedule statistics, plus optional attendance, grade and course-load reports,
 * into a digest of metrics, alerts, actions, a headline and top course shares. build reads the
 * target week and the week before it from stats. From those it derives a baseline flag, the
 * free-day count and the longest same-day gap, and every later section reads those shared locals.
 * Alerts are sorted by severity ordinal, then title length, then code; actions by priority, then
 * title; course shares by minutes, then name. trendOf and signedDelta format the week-over-week
 * comparisons, and the private longestGap extension scans each day's timed sessions.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.CourseLoadReport
import com.cyrovio.schedule.core.domain.insight.GradeReport
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.insight.StudySession
import com.cyrovio.schedule.core.domain.insight.StudyStats

/**
 * 纯函数式的周报摘要构造器。
 *
 * 输入是 [StudyStats] + 可选的 Insight 结果（[AttendanceStats] / [GradeReport] / [CourseLoadReport]），
 * 输出一份 [WeeklyDigest]：
 *  - 把"本周发生了什么"压成指标、提醒、下一步行动三层；
 *  - 每条提醒都带稳定 `code`；
 *  - 与上一周对比，上一周没有课时则不给对照；
 *  - 各层排序均确定性，相同输入跑两次结果字段全等。
 */
object WeeklyDigestBuilder {

    /** 课时负荷骤增阈值：本周课时 > 上周课时 × 1.5。 */
    const val LOAD_SURGE_RATIO = 1.5

    /** 课时负荷骤减阈值：本周课时 < 上周课时 × 0.6。 */
    const val LOAD_DROP_RATIO = 0.6

    /** 长空档阈值（分钟）：单段连续空档 ≥ 该值视为"长空档"。 */
    const val LONG_GAP_MINUTES = 120

    /** 空闲日提醒阈值：本周没课的天数 ≥ 该值时提醒。 */
    const val FREE_DAY_LIMIT = 4

    /** Top 课程个数上限。 */
    const val TOP_COURSE_LIMIT = 5

    /** 出勤风险阈值（< 60% 视为红色风险）。 */
    const val CRITICAL_ATTENDANCE_RATE = 0.6

    /**
     * 构造一份周摘要。
     *
     * @param stats 课表统计 [StudyStats]
     * @param week 目标 1-based 周次；该周或上一周不存在时按 0 课时处理
     * @param attendance 当前出勤洞察（可空）
     * @param grades 当前成绩洞察（可空）
     * @param load 当前课负荷洞察（可空）
     * @param semesterStart 学期开始日期，用于求本周起止日期（可空）
     * @param totalWeeks 学期总周数，默认取 stats.weeks 的个数
     */
    fun build(
        stats: StudyStats,
        week: Int,
        attendance: AttendanceStats? = null,
        grades: GradeReport? = null,
        load: CourseLoadReport? = null,
        semesterStart: String? = null,
        totalWeeks: Int = stats.weeks.size
    ): WeeklyDigest {
        // Week 1 also asks for week 0 as its previous week, and any week that comes back null is
        // treated through the elvis defaults as zero classes and zero minutes.
        val current = stats.week(week)
        val previous = stats.week(week - 1)
        val currentSessions = stats.sessions.filter { it.week == week }
        val classCount = current?.classCount ?: 0
        val minutes = current?.minutes ?: 0
        val previousClassCount = previous?.classCount ?: 0
        val previousMinutes = previous?.minutes ?: 0
        // The baseline counts only when the previous week exists and has at least one class or
        // minute. For example, a previous week with 0 classes and 0 minutes gives false, so every
        // previousValue and deltaText is null, the load alerts and the drop action are skipped,
        // and the headline has no comparison.
        val baselineKnown = previous != null && (previousClassCount > 0 || previousMinutes > 0)
        // Free days are 7 minus the number of distinct session dates, so sessions on 3 dates give
        // 4. If the sessions span more than 7 dates this goes negative, which is why the next line
        // clamps it to 0.
        val freeDays = 7 - currentSessions.map { it.date }.distinct().size
        val safeFreeDays = freeDays.coerceAtLeast(0)
        val longestGap = currentSessions.longestGap()
        // When weekDates returns an empty list, both range strings fall back to "".
        val weekDates = StatsTime.weekDates(semesterStart, week, totalWeeks)
        val weekStartDate = weekDates.firstOrNull()?.let { StatsTime.isoDate(it) }
            ?: ""
        val weekEndDate = weekDates.lastOrNull()?.let { StatsTime.isoDate(it) }
            ?: ""

        // Metric order is fixed: class_count, minutes, free_days and longest_gap always appear,
        // then attendance and average_score only when their inputs have data.
        val metrics = buildList {
            // trend is computed even without a baseline, so 5 classes against a missing previous
            // week gives UP, while the delta text stays null.
            add(
                DigestMetric(
                    key = "class_count",
                    label = "本周课节",
                    value = classCount.toString(),
                    unit = "节",
                    previousValue = if (baselineKnown) previousClassCount.toString() else null,
                    deltaText = if (baselineKnown) signedDelta(classCount - previousClassCount, "节") else null,
                    trend = trendOf(classCount, previousClassCount),
                    hint = "共 ${currentSessions.map { it.date }.distinct().size} 天有课"
                )
            )
            add(
                DigestMetric(
                    key = "minutes",
                    label = "本周学时",
                    value = StatsTime.formatMinutesCompact(minutes),
                    unit = "",
                    previousValue = if (baselineKnown) StatsTime.formatMinutesCompact(previousMinutes) else null,
                    deltaText = if (baselineKnown) {
                        // The minute difference is divided as a Double, so fractions are kept: 600
                        // against 450 gives 150 / 60.0 = 2.5, which is formatted through the
                        // Double overload of signedDelta.
                        signedDelta((minutes - previousMinutes) / 60.0, "h")
                    } else null,
                    trend = trendOf(minutes, previousMinutes),
                    hint = "按实际发生的课统计"
                )
            )
            add(
                DigestMetric(
                    key = "free_days",
                    label = "空闲日",
                    value = safeFreeDays.toString(),
                    unit = "天",
                    hint = "一周 7 天里没课的天数"
                )
            )
            // A zero-minute gap falls back to the no-gap hint. That covers days with a single
            // timed session, days whose sessions only touch or overlap, and weeks with no timed
            // sessions at all.
            add(
                DigestMetric(
                    key = "longest_gap",
                    label = "最长空档",
                    value = StatsTime.formatMinutesCompact(longestGap.minutes),
                    previousValue = null,
                    hint = if (longestGap.minutes > 0) {
                        "${StatsTime.weekdayLabel(longestGap.weekday)} ${longestGap.fromCourseName} → ${longestGap.toCourseName}"
                    } else "当天没有课间空档"
                )
            )
            // The attendance metric is added only when records exist; the same hasRecords check
            // gates the attendance alerts and the first action.
            if (attendance != null && attendance.hasRecords) {
                add(
                    DigestMetric(
                        key = "attendance",
                        label = "出勤率",
                        value = attendance.overall.rateText,
                        hint = "计入 ${attendance.overall.counts.counted} 次记录"
                    )
                )
            }
            // The average-score metric needs at least one graded course; the same gradedCount
            // check gates the grade alerts and action.
            if (grades != null && grades.gradedCount > 0) {
                add(
                    DigestMetric(
                        key = "average_score",
                        label = "学分加权均分",
                        value = grades.averageScoreText,
                        hint = "已统计 ${grades.gradedCount} 门"
                    )
                )
            }
        }

        // Alerts are collected in a fixed order and then sorted: higher severity ordinal first,
        // then longer titles, then code alphabetically, so equal inputs always give the same
        // order.
        val alerts = buildList {
            // 1) 课时负荷骤变
            if (baselineKnown && previousMinutes > 0) {
                // previousMinutes > 0 is checked just above, so this never divides by zero. For
                // example, 200/400 = 0.5 gives load_drop, 700/400 = 1.75 gives load_surge, and any
                // ratio from 0.6 to 1.5 inclusive adds nothing.
                val ratio = minutes.toDouble() / previousMinutes
                when {
                    ratio < LOAD_DROP_RATIO -> add(
                        DigestAlert(
                            code = "load_drop",
                            title = "本周课时明显减少",
                            detail = "本周 ${StatsTime.formatMinutesCompact(minutes)}，上周 ${StatsTime.formatMinutesCompact(previousMinutes)}，少了 ${StatsTime.formatMinutesCompact(previousMinutes - minutes)}。",
                            severity = DigestSeverity.WARNING,
                            suggestion = "确认下周是否安排了补课或停课，别让节奏突然断掉。"
                        )
                    )
                    ratio > LOAD_SURGE_RATIO -> add(
                        DigestAlert(
                            code = "load_surge",
                            title = "本周课时明显增多",
                            detail = "本周 ${StatsTime.formatMinutesCompact(minutes)}，上周 ${StatsTime.formatMinutesCompact(previousMinutes)}，多了 ${StatsTime.formatMinutesCompact(minutes - previousMinutes)}。",
                            severity = DigestSeverity.WARNING,
                            suggestion = "提前把复习挪到空档日，本周别再叠加新任务。"
                        )
                    )
                }
            }
            // 2) 长空档
            if (longestGap.minutes >= LONG_GAP_MINUTES) {
                // The threshold is inclusive, so a gap of exactly 120 minutes qualifies; the same
                // test adds a priority-4 action below.
                add(
                    DigestAlert(
                        code = "long_gap",
                        title = "出现整块空档",
                        detail = "${StatsTime.weekdayLabel(longestGap.weekday)}有 ${StatsTime.formatMinutesCompact(longestGap.minutes)} 的空档（${longestGap.fromCourseName} → ${longestGap.toCourseName}）。",
                        severity = DigestSeverity.INFO,
                        suggestion = "把这块时间排进自习或答疑，别让它空着。"
                    )
                )
            }
            // 3) 空闲日多
            if (classCount > 0 && safeFreeDays >= FREE_DAY_LIMIT) {
                // classCount > 0 keeps an empty week, which always has 7 free days, from raising
                // this alert.
                add(
                    DigestAlert(
                        code = "free_days",
                        title = "空闲日偏多",
                        detail = "本周有 $safeFreeDays 天没有课。",
                        severity = DigestSeverity.INFO,
                        suggestion = "挑一天整块自习，效率比碎片时间高。"
                    )
                )
            }
            // 4) 出勤风险课程
            if (attendance != null && attendance.hasRecords) {
                // Each attention row gets its own alert, and the course id in the code keeps the
                // codes distinct per course. A rate of exactly 0.6 is not below the threshold, so
                // it stays WARNING.
                attendance.attention.forEach { row ->
                    val severity = if (row.rate < CRITICAL_ATTENDANCE_RATE) {
                        DigestSeverity.CRITICAL
                    } else DigestSeverity.WARNING
                    add(
                        DigestAlert(
                            code = "attendance_${row.courseId}",
                            title = "${row.courseName} 出勤需要关注",
                            detail = "出勤率 ${row.rateText}，旷课 ${row.absent} 次 · ${row.reasons.joinToString("、") { it.label }}",
                            severity = severity,
                            suggestion = "先补上出勤记录，再看看是时间冲突还是确实没去。"
                        )
                    )
                }
            }
            // 5) 低于均分课程
            if (grades != null && grades.gradedCount > 0) {
                if (grades.suggestions.isNotEmpty()) {
                    // Only the first suggestion is named in the detail and reused by the grade
                    // action, while the title counts every suggestion.
                    val top = grades.suggestions.first()
                    add(
                        DigestAlert(
                            code = "low_scores",
                            title = "有 ${grades.suggestions.size} 门课低于均分",
                            detail = "差距最大的是《${top.courseName}》，比均分低 ${StatsTime.formatDecimal(top.gap, 1)} 分。",
                            severity = DigestSeverity.WARNING,
                            suggestion = "按学分影响排序复习，先补《${top.courseName}》。"
                        )
                    )
                }
                // This alert is independent of the low-score alert, so both can appear for the
                // same report.
                if (grades.missingCount > 0) {
                    add(
                        DigestAlert(
                            code = "missing_scores",
                            title = "有 ${grades.missingCount} 门课还没有成绩",
                            detail = "共 ${StatsTime.formatDecimal(grades.missingCredits, 1)} 学分未计入统计。",
                            severity = DigestSeverity.INFO,
                            suggestion = "成绩没出来之前，学期报告的均分只是部分统计。"
                        )
                    )
                }
            }
            // 6) 重课密集
            if (load != null && !load.isEmpty) {
                if (load.heavyCourses.isNotEmpty()) {
                    // At most three course names are listed, but the title reports the full
                    // heavy-course count.
                    val names = load.heavyCourses.take(3).joinToString(separator = "、") { it.courseName }
                    add(
                        DigestAlert(
                            code = "heavy_courses",
                            title = "有 ${load.heavyCourses.size} 门重课",
                            detail = "$names 的每周负荷分都超过了 ${load.heavyThreshold}。",
                            severity = DigestSeverity.INFO,
                            suggestion = "重课之间尽量隔开，别连着排成三四个连堂。"
                        )
                    )
                }
            }
        }
            .sortedWith(
                compareByDescending<DigestAlert> { it.severity.ordinal }
                    .thenByDescending { it.title.length }
                    .thenBy { it.code }
            )

        // Each source adds at most one action, with fixed priorities 1 to 5. Because no two
        // actions share a priority, the title tie-break never changes the order, and the list
        // keeps insertion order with up to five entries.
        val actions = buildList {
            // 出勤风险优先
            attendance?.takeIf { it.hasRecords }?.attention?.firstOrNull()?.let { row ->
                add(
                    DigestAction(
                        title = "先处理《${row.courseName}》的出勤",
                        detail = "出勤率 ${row.rateText}，旷课 ${row.absent} 次。",
                        tag = "出勤",
                        priority = 1
                    )
                )
            }
            // 低于均分
            grades?.takeIf { it.gradedCount > 0 }?.suggestions?.firstOrNull()?.let { sug ->
                add(
                    DigestAction(
                        title = "复习《${sug.courseName}》",
                        detail = "低于均分 ${StatsTime.formatDecimal(sug.gap, 1)} 分，拉回均分可提升加权绩点约 ${StatsTime.formatDecimal(sug.impact / 10.0, 2)}。",
                        tag = "成绩",
                        priority = 2
                    )
                )
            }
            // 重课留出整块时间
            load?.takeIf { !it.isEmpty }?.heavyCourses?.firstOrNull()?.let { heavy ->
                add(
                    DigestAction(
                        title = "给《${heavy.courseName}》留出整块时间",
                        detail = "每周 ${StatsTime.formatMinutesCompact(heavy.weeklyMinutes)}，最长连排 ${heavy.maxBlockSpan} 节。",
                        tag = "负荷",
                        priority = 3
                    )
                )
            }
            // 长空档安排
            if (longestGap.minutes >= LONG_GAP_MINUTES) {
                add(
                    DigestAction(
                        title = "${StatsTime.weekdayLabel(longestGap.weekday)}的空档用来复习",
                        detail = "有 ${StatsTime.formatMinutesCompact(longestGap.minutes)} 整块空闲。",
                        tag = "安排",
                        priority = 4
                    )
                )
            }
            // 下周建议
            if (baselineKnown && previousMinutes > 0 && minutes < previousMinutes * LOAD_DROP_RATIO) {
                // minutes < previousMinutes × 0.6 is the same test as ratio < LOAD_DROP_RATIO
                // above, so this action appears exactly when the load_drop alert does.
                add(
                    DigestAction(
                        title = "确认下周课表",
                        detail = "本周课时比上周少 ${StatsTime.formatMinutesCompact(previousMinutes - minutes)}。",
                        tag = "课表",
                        priority = 5
                    )
                )
            }
        }
            .sortedWith(
                compareBy<DigestAction> { it.priority }
                    .thenBy { it.title }
            )

        val summary = buildString {
            // Branch order matters: an empty week is reported before any comparison, and equal
            // minutes with a known baseline fall through to the plain form.
            when {
                classCount == 0 -> append("第 ${week} 周没有课程安排")
                baselineKnown && minutes > previousMinutes -> append(
                    "第 ${week} 周 ${classCount} 节课 · ${StatsTime.formatMinutesCompact(minutes)}，比上周多"
                )
                baselineKnown && minutes < previousMinutes -> append(
                    "第 ${week} 周 ${classCount} 节课 · ${StatsTime.formatMinutesCompact(minutes)}，比上周少"
                )
                else -> append(
                    "第 ${week} 周 ${classCount} 节课 · ${StatsTime.formatMinutesCompact(minutes)}"
                )
            }
        }

        // Shares are grouped by course id. The name comes from the first session in each group,
        // and each share is that course's minutes over the week's total minutes. The list is
        // sorted by minutes descending, then name, and cut to TOP_COURSE_LIMIT.
        val topCourses = currentSessions.groupBy { it.courseId }
            .map { (courseId, sessions) ->
                DigestCourseShare(
                    courseId = courseId,
                    courseName = sessions.first().courseName,
                    minutes = sessions.sumOf { it.minutes },
                    classCount = sessions.size,
                    shareText = StatsTime.percent(sessions.sumOf { it.minutes }, minutes)
                )
            }
            .sortedWith(
                compareByDescending<DigestCourseShare> { it.minutes }
                    .thenBy { it.courseName }
            )
            .take(TOP_COURSE_LIMIT)

        // hasData depends only on classCount, so a week with sessions but a zero class count from
        // stats is reported as empty.
        return WeeklyDigest(
            week = week,
            rangeStart = weekStartDate,
            rangeEnd = weekEndDate,
            headline = summary,
            metrics = metrics,
            alerts = alerts,
            actions = actions,
            courseShares = topCourses,
            comparedWithPrevious = baselineKnown,
            hasData = classCount > 0
        )
    }

    /** 给当期与基线求趋势方向。两者皆零视为 [DigestTrend.FLAT]。 */
    fun trendOf(current: Int, previous: Int): DigestTrend = when {
        // A missing or non-positive baseline with positive current gives UP, e.g. (3, 0) → UP,
        // while (0, 0) → FLAT.
        previous <= 0 && current <= 0 -> DigestTrend.FLAT
        previous <= 0 -> DigestTrend.UP
        current > previous -> DigestTrend.UP
        current < previous -> DigestTrend.DOWN
        else -> DigestTrend.FLAT
    }

    /** 把整数增量格式化为可读 delta 字符串，如 `"+10节"`、`"-2h"`、`"持平"`。 */
    fun signedDelta(delta: Int, unit: String): String = when {
        // Negative numbers already carry their minus sign, so only positive deltas get a "+": 3 →
        // "+3节", -2 → "-2节".
        delta > 0 -> "+$delta$unit"
        delta < 0 -> "$delta$unit"
        else -> "持平"
    }

    /**
     * This overload is used for hour deltas, e.g. -1.5 → "-1.5h". Only an exact 0.0 reaches the 持平
     * case.
     */
    fun signedDelta(delta: Double, unit: String): String = when {
        delta > 0 -> "+${StatsTime.formatDecimal(delta, 1)}$unit"
        delta < 0 -> "${StatsTime.formatDecimal(delta, 1)}$unit"
        else -> "持平"
    }

    /** 一段课程中相邻两门课之间的最长空档。 */
    private data class Gap(
        val minutes: Int,
        val weekday: Int,
        val fromCourseName: String,
        val toCourseName: String
    )

    /**
     * best starts at a zero gap with weekday 0 and empty names, so an empty list, or one without
     * timed sessions, returns that placeholder and the result is never negative.
     */
    private fun List<StudySession>.longestGap(): Gap {
        var best = Gap(minutes = 0, weekday = 0, fromCourseName = "", toCourseName = "")
        // 同一天内的 session 按时间排序后取相邻间隔
        val byDate = filter { it.hasTiming }
            .groupBy { it.date }
        /**
         * Sessions are grouped by date, so a gap never spans two days. Untimed sessions are
         * dropped before grouping.
         */
        for ((_, daySessions) in byDate) {
            // Sorted by start, then end, each session is measured from the latest end seen so far
            // that day. Overlapping sessions give a negative gap, which never beats the starting 0.
            val ordered = daySessions.sortedWith(compareBy<StudySession> { it.startMinute }.thenBy { it.endMinute })
            // first() cannot fail here because every group from groupBy holds at least one
            // session.
            var latest = ordered.first()
            ordered.drop(1).forEach { b ->
                val a = latest
                // For example, A runs 480–600, B runs 510–540 and C starts at 660. B gives a gap
                // of -90, and C is measured from A's end at 600, giving 60 rather than 120 from
                // B's end.
                val gap = b.startMinute - a.endMinute
                // The comparison is strict, so on a tie the first gap found is kept. Days are
                // visited in the order their dates first appear in the list.
                if (gap > best.minutes) {
                    best = Gap(
                        minutes = gap,
                        weekday = a.weekday,
                        fromCourseName = a.courseName,
                        toCourseName = b.courseName
                    )
                }
                // latest advances only when a session ends later, so a session nested inside an
                // earlier one never shortens the reference end.
                if (b.endMinute > latest.endMinute) latest = b
            }
        }
        return best
    }
}
