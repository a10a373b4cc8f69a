/*
 * Turns a term's study statistics, with optional grades, attendance and graduation progress, into
 * one TermReport for display. build is the entry point. It works out the weekly average and the
 * busiest-day text, then calls distributionOf for grade bands and structureOf for time shares. It
 * also calls gapOf once for each target whose data exists, and highlightsOf for the summary
 * sentences. The helpers share no mutable state; bands is a fixed template that distributionOf
 * copies with counts filled in. Missing inputs produce placeholder text, zero counts or omitted
 * rows rather than errors.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.GradeReport
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.domain.planning.GraduationProgress
import com.cyrovio.schedule.core.domain.planning.formatCredits
import kotlin.math.roundToInt

object TermReportBuilder {

    /**
     * Compared with the raw double score, not the truncated integer that the band check uses.
     */
    const val EXCELLENT_SCORE = 90.0
    const val PASS_SCORE = 60.0
    const val DEFAULT_ATTENDANCE_TARGET = 0.9
    /**
     * structureOf keeps only this many courses, in the order stats.courses supplies them.
     */
    const val TOP_COURSE_LIMIT = 8

    /**
     * Null, empty or unconfigured optional inputs are left out of the gaps and highlights;
     * totalWeeks defaults to the number of weeks in stats.
     */
    fun build(
        stats: StudyStats,
        grades: GradeReport? = null,
        attendance: AttendanceStats? = null,
        graduation: GraduationProgress? = null,
        totalWeeks: Int = stats.weeks.size,
        termLabel: String = "",
        targetGpa4: Double? = null,
        targetWeeklyMinutes: Int? = null,
    ): TermReport {
        // Clamped to at least one so the division below never divides by zero; with totalWeeks 0
        // the weekly average equals the term total. Example: 1800 minutes over 18 weeks gives 100.
        val weeks = totalWeeks.coerceAtLeast(1)
        val totalMinutes = stats.totalMinutes
        val averageWeeklyMinutes = if (weeks > 0) (totalMinutes.toDouble() / weeks).roundToInt() else 0
        val busiestDay = stats.busiestDay
        // A missing busiest day, or one with no minutes, shows the placeholder instead of a
        // zero-minute label.
        val busiestLabel = if (busiestDay == null || busiestDay.minutes <= 0) {
            "暂无"
        } else {
            "${StatsTime.weekdayLabel(busiestDay.weekday)} ${StatsTime.formatMinutesCompact(busiestDay.minutes)}"
        }
        val gradeDistribution = distributionOf(grades)
        val structure = structureOf(stats)

        val gaps = buildList {
            // The GPA gap is skipped until at least one course is graded.
            if (targetGpa4 != null && grades != null && grades.gradedCount > 0) {
                add(gapOf("gpa", "绩点目标", targetGpa4, grades.gpa4, "", 2, true))
            }
            // Compared against the rounded weekly average from above, so a target of 120 with an
            // average of 100 reads as 20 minutes short.
            if (targetWeeklyMinutes != null) {
                add(gapOf("weekly_minutes", "每周学时目标", targetWeeklyMinutes.toDouble(), averageWeeklyMinutes.toDouble(), "分钟", 0, true))
            }
            // The attendance rate is a fraction, so the gap is measured in percent points.
            attendance?.takeIf { it.hasRecords }?.let {
                add(gapOf("attendance", "出勤率目标", 90.0, it.overall.rate * 100.0, "%", 1, true))
            }
            // Only configured progress produces a gap, measured against full completion at 100
            // percent.
            graduation?.takeIf { it.configured }?.let {
                add(gapOf("credits", "学分完成度目标", 100.0, it.completionPercent, "%", 1, true))
            }
        }

        // Every module becomes a row, configured or not. configured carries the flag.
        val graduationRows = (graduation?.modules.orEmpty()).map {
            TermModuleRow(
                label = it.module.label,
                required = formatCredits(it.requiredCredits),
                earned = formatCredits(it.earnedCredits),
                percent = it.completionPercent,
                remaining = formatCredits(it.remainingCredits),
                configured = it.configured,
            )
        }

        return TermReport(
            termLabel = termLabel,
            totalMinutes = totalMinutes,
            totalSessions = stats.classCount,
            classDays = stats.classDays,
            freeDays = stats.freeDays,
            totalDays = stats.totalDays,
            weeklyAverageMinutes = averageWeeklyMinutes,
            busiestDayText = busiestLabel,
            grade = gradeDistribution,
            structure = structure,
            targets = gaps,
            highlights = highlightsOf(stats, grades, attendance, graduation, averageWeeklyMinutes),
            moduleRows = graduationRows,
            attendanceRateText = attendance?.takeIf { it.hasRecords }?.overall?.rateText.orEmpty(),
            hasData = stats.classCount > 0 || (grades?.gradedCount ?: 0) > 0,
        )
    }

    /**
     * Template for the five score bands, ordered highest first; counts and share texts are
     * placeholders that distributionOf replaces through copy. Bounds are inclusive integers, so a
     * score is truncated before it is matched to a band.
     */
    val bands = listOf(
        GradeBand("优秀", 90, 100, 0, "0.0%"),
        GradeBand("良好", 80, 89, 0, "0.0%"),
        GradeBand("中等", 70, 79, 0, "0.0%"),
        GradeBand("及格", 60, 69, 0, "0.0%"),
        GradeBand("不及格", 0, 59, 0, "0.0%"),
    )

    fun distributionOf(grades: GradeReport?): GradeDistribution {
        // With no report or no graded courses, every band and rate is zeroed, and the average and
        // median are null.
        if (grades == null || grades.gradedCount == 0) {
            return GradeDistribution(
                bands = bands.map { it.copy(count = 0, shareText = "0.0%") },
                total = 0,
                averageScore = null,
                medianScore = null,
                passCount = 0,
                passRate = 0.0,
                passRateText = "0.0%",
                excellentCount = 0,
                excellentRateText = "0.0%",
            )
        }
        // Graded entries without a score are dropped here, so total can be smaller than
        // gradedCount, and scores can be empty.
        val scores = grades.graded.mapNotNull { it.score }
        val distributed = bands.map { band ->
            val count = scores.count { it.toInt() in band.lower..band.upper }
            band.copy(count = count, shareText = StatsTime.percent(count, scores.size))
        }
        val sorted = scores.sorted()
        // An odd count takes the middle item; an even count averages the two middle ones, so 70,
        // 85, 90, 95 gives 87.5.
        val median = when {
            sorted.isEmpty() -> null
            sorted.size % 2 == 1 -> StatsTime.round2(sorted[sorted.size / 2])
            else -> StatsTime.round2((sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0)
        }
        // Both thresholds are inclusive and use the untruncated score, so 59.9 fails and 90.0 is
        // excellent.
        val passed = scores.count { it >= PASS_SCORE }
        val excellent = scores.count { it >= EXCELLENT_SCORE }
        return GradeDistribution(
            bands = distributed,
            total = scores.size,
            averageScore = grades.averageScore,
            medianScore = median,
            passCount = passed,
            passRate = StatsTime.percentOf(passed, scores.size),
            passRateText = StatsTime.percent(passed, scores.size),
            excellentCount = excellent,
            excellentRateText = StatsTime.percent(excellent, scores.size),
        )
    }

    /**
     * Part and weekday slices get their shares from the term total here, while course slices reuse
     * the shares that stats already holds.
     */
    fun structureOf(stats: StudyStats): StudyStructure {
        val total = stats.totalMinutes
        return StudyStructure(
            parts = stats.parts.map {
                StructureSlice(
                    key = it.part.name,
                    label = it.part.label,
                    minutes = it.minutes,
                    shareText = StatsTime.percent(it.minutes, total),
                    percent = StatsTime.percentOf(it.minutes, total),
                )
            },
            weekdays = stats.weekdays.map {
                StructureSlice(
                    key = it.weekday.toString(),
                    label = StatsTime.weekdayLabel(it.weekday),
                    minutes = it.minutes,
                    shareText = StatsTime.percent(it.minutes, total),
                    percent = StatsTime.percentOf(it.minutes, total),
                )
            },
            courses = stats.courses.take(TOP_COURSE_LIMIT).map {
                StructureSlice(
                    key = it.courseId,
                    label = it.courseName,
                    minutes = it.minutes,
                    shareText = it.shareText,
                    percent = it.sharePercent,
                )
            },
            totalMinutes = total,
        )
    }

    /**
     * Builds one target row. The difference is rounded to two decimals before the check, so a
     * shortfall under 0.005 counts as reached. Example: target 3.5, actual 3.2, higher is better:
     * diff is -0.3, not reached, gap 0.3 shown with the given decimals and unit.
     */
    fun gapOf(
        key: String,
        label: String,
        target: Double,
        actual: Double,
        unit: String,
        decimals: Int,
        higherIsBetter: Boolean,
    ): TargetGap {
        val diff = StatsTime.round2(actual - target)
        val reached = if (higherIsBetter) diff >= 0 else diff <= 0
        val text = if (reached) {
            "已达成"
        } else {
            // Flips the sign so the remaining amount is positive whichever direction counts as
            // better.
            val gap = if (higherIsBetter) -diff else diff
            "还差 ${StatsTime.formatDecimal(gap, decimals)}$unit"
        }
        return TargetGap(key, label, target, actual, unit, reached, text)
    }

    /**
     * Collects up to seven sentences in a fixed order, each added only when its source has data.
     * The list is then cut to six, so when all seven apply the graduation sentence is dropped.
     */
    fun highlightsOf(
        stats: StudyStats,
        grades: GradeReport?,
        attendance: AttendanceStats?,
        graduation: GraduationProgress?,
        weeklyAverage: Int,
    ): List<String> = buildList {
        if (stats.classCount > 0) {
            add("整学期上了 ${stats.classCount} 节课，累计 ${StatsTime.formatMinutesCompact(stats.totalMinutes)}。")
        }
        if (weeklyAverage > 0) {
            add("平均每周 ${StatsTime.formatMinutesCompact(weeklyAverage)}，共 ${stats.totalDays} 天里有 ${stats.classDays} 天要上课。")
        }
        // Skipped when there is no busiest day or it has no minutes, matching the placeholder rule
        // in build.
        stats.busiestDay?.takeIf { it.minutes > 0 }?.let {
            add("最忙的是${StatsTime.weekdayLabel(it.weekday)}，${StatsTime.formatMinutesCompact(it.minutes)}、${it.classCount} 节。")
        }
        if (stats.freeWeekdays.isNotEmpty()) {
            add(
                "全学期有 ${stats.freeWeekdays.size} 个星期完全没课：" +
                    stats.freeWeekdays.joinToString("、") { StatsTime.weekdayLabel(it) } + "。",
            )
        }
        // The grade sentence appears only once at least one course is graded.
        grades?.takeIf { it.gradedCount > 0 }?.let {
            add(
                "已出 ${it.gradedCount} 门成绩，学分加权均分 ${it.averageScoreText}，GPA ${it.gpa4Text}（4.0 制）。",
            )
        }
        attendance?.takeIf { it.hasRecords }?.let {
            add("出勤率 ${it.overall.rateText}，共 ${it.overall.counts.total} 条记录。")
        }
        graduation?.takeIf { it.configured }?.let {
            add(
                "培养方案已完成 ${StatsTime.formatDecimal(it.completionPercent, 1)}%，还差 ${formatCredits(it.remainingCredits)} 学分。",
            )
        }
    }.take(6)
}
