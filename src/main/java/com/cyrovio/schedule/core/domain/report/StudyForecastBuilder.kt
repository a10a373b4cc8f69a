/*
 * Turns the study statistics, grades and attendance into one semester forecast. `build` averages
 * the minutes of elapsed weeks that had classes and projects that average over the remaining
 * weeks. It then forecasts each course, ranked by its `CourseLoad` score, and picks the busiest
 * weeks. Last, it calls `buildRisks` and `projectedGpa` with the same grade and attendance inputs.
 * `buildRisks` first judges risk from grades, then merges attendance-rule hits into the same
 * per-course entries.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.AttendanceStats
import com.cyrovio.schedule.core.domain.insight.CourseLoad
import com.cyrovio.schedule.core.domain.insight.GradeReport
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.insight.StudyStats
import com.cyrovio.schedule.core.model.Course
import kotlin.math.abs
import kotlin.math.roundToInt

/** 把历史课表、成绩和出勤合成一个学期预测。 */
object StudyForecastBuilder {
    /**
     * A score below PASS_SCORE is HIGH risk; a score from PASS_SCORE up to but not including
     * DANGER_SCORE is MEDIUM.
     */
    const val DANGER_SCORE = 70.0
    const val PASS_SCORE = 60.0
    const val ATTENDANCE_RISK_RATE = 0.80
    /** 周学习负荷警戒线（分钟）：达到即视为中等负荷。 */
    const val HEAVY_WEEKLY_MINUTES = 240
    /**
     * How many peak weeks `build` reports.
     */
    const val PEAK_LIMIT = 3

    fun build(
        stats: StudyStats,
        currentWeek: Int,
        totalWeeks: Int,
        courses: List<Course> = emptyList(),
        grades: GradeReport? = null,
        attendance: AttendanceStats? = null,
        pendingCourses: List<ForecastCourseInput> = emptyList(),
        targetGpa4: Double? = null,
    ): StudyForecast {
        // Negative week inputs are clamped to 0, and `CourseLoad` always gets at least one week.
        val safeTotal = totalWeeks.coerceAtLeast(0)
        val safeCurrent = currentWeek.coerceAtLeast(0)
        val report = CourseLoad.from(stats, courses, safeTotal.coerceAtLeast(1))
        // Only weeks with classes count toward the average, while elapsedMinutes sums every week
        // up to the current one; e.g. weeks 1–3 with 120, 0 and 180 minutes and class counts 2, 0
        // and 3 give an average of 300/2 = 150 and elapsed minutes of 300.
        val classWeeks = stats.weeks.filter { it.week in 1..safeCurrent && it.classCount > 0 }
        val classWeekCount = classWeeks.size
        val elapsedMinutes = stats.weeks.filter { it.week in 1..safeCurrent }.sumOf { it.minutes }
        val averageWeeklyMinutes =
            if (classWeekCount > 0) {
                (classWeeks.sumOf { it.minutes }.toDouble() / classWeekCount).roundToInt()
            } else {
                0
            }
        val remainingWeeks = (safeTotal - safeCurrent).coerceAtLeast(0)
        // Despite its name, this is the whole-term total: the projection for future weeks plus the
        // minutes already done, e.g. 150 × 13 + 300 = 2250 for week 3 of 16.
        val forecastRemainingMinutes = averageWeeklyMinutes * remainingWeeks + elapsedMinutes
        // There is one point per week from 1 to safeTotal. Past weeks carry their actual minutes
        // in both slots, and future weeks carry the average as their second minute value.
        val forecastRows =
            (1..safeTotal).map { week ->
                val actual = stats.week(week)?.minutes ?: 0
                if (week <= safeCurrent) {
                    ForecastPoint(week, actual, actual, projected = false)
                } else {
                    ForecastPoint(week, actual, averageWeeklyMinutes, projected = true)
                }
            }
        val courseForecasts =
            stats.courses.map { course ->
                val future = stats.sessionsOf(course.courseId).filter { it.week > safeCurrent }
                val remainingMinutes = future.sumOf { it.minutes }
                // A course with no `CourseLoad` entry gets a load score of 0.
                val score = report.entry(course.courseId)?.score ?: 0
                // The load score is checked first, so heavy weekly minutes can raise a course only
                // to MEDIUM.
                val level = when {
                    score >= 300 -> RiskLevel.HIGH
                    course.weeklyMinutes >= HEAVY_WEEKLY_MINUTES -> RiskLevel.MEDIUM
                    else -> RiskLevel.LOW
                }
                val hint =
                    when {
                        // The "no sessions left" hints win over the risk-based ones, whatever the
                        // level.
                        future.isEmpty() && course.lastWeek != null -> "已结课"
                        future.isEmpty() -> "本学期不再排课"
                        level == RiskLevel.HIGH -> "每周 ${StatsTime.formatMinutesCompact(course.weeklyMinutes)}，负荷偏高"
                        else -> "每周 ${StatsTime.formatMinutesCompact(course.weeklyMinutes)}，还剩 ${future.size} 次"
                    }
                // Finished sessions are the total minus the future sessions, so sessions before or
                // in the current week count as done.
                CourseForecast(
                    courseId = course.courseId,
                    courseName = course.courseName,
                    totalSessions = course.sessionCount,
                    finishedSessions = course.sessionCount - future.size,
                    remainingSessions = future.size,
                    remainingMinutes = remainingMinutes,
                    weeklyMinutes = course.weeklyMinutes,
                    loadScore = score,
                    risk = level,
                    note = hint,
                )
            }.sortedWith(
                compareByDescending<CourseForecast> { it.loadScore }
                    .thenByDescending { it.remainingMinutes }
                    .thenBy { it.courseName },
            )
        // Takes the three highest displayed weeks, breaking ties by the earlier week, then returns
        // them in week order; e.g. weeks 1–4 showing 200, 300, 300 and 100 give [1, 2, 3].
        val peaks =
            forecastRows
                .sortedWith(compareByDescending<ForecastPoint> { it.displayMinutes }.thenBy { it.week })
                .take(PEAK_LIMIT)
                .map { it.week }
                .sorted()
        val risks = buildRisks(grades, attendance)
        val projectedGpa = projectedGpa(grades, pendingCourses)
        // A gap is computed only when both the target and the projection exist; a positive gap
        // means the target is above the projection.
        val gap = if (targetGpa4 != null && projectedGpa != null) StatsTime.round2(targetGpa4 - projectedGpa) else null
        return StudyForecast(
            currentWeek = safeCurrent,
            totalWeeks = safeTotal,
            remainingWeeks = remainingWeeks,
            observedWeeks = classWeekCount,
            averageWeeklyMinutes = averageWeeklyMinutes,
            projectedTotalMinutes = forecastRemainingMinutes,
            actualTotalMinutes = elapsedMinutes,
            projectedGpa4 = projectedGpa,
            targetGpa4 = targetGpa4,
            gpaGap = gap,
            points = forecastRows,
            courses = courseForecasts,
            loadPeaks = peaks,
            failRisks = risks,
            hasData = stats.classCount > 0 || (grades?.gradedCount ?: 0) > 0,
        )
    }

    /**
     * Returns null when there are no grades or no graded credits.
     */
    fun projectedGpa(
        grades: GradeReport?,
        pending: List<ForecastCourseInput>,
    ): Double? {
        val report = grades ?: return null
        if (report.gradedCount == 0 || report.gradedCredits <= 0.0) return null
        // Graded courses are weighted by credits; e.g. 35 points over 10 credits gives an average
        // of 3.5.
        val gradedPoints = report.graded.sumOf { it.point4 * it.credits }
        val averagePoint = gradedPoints / report.gradedCredits
        val pendingCredits =
            pending
                .filter { it.score == null && abs(it.credits).isFinite() && it.credits > 0.0 }
                .sumOf { it.credits }
        // Every unscored pending course with positive, finite credits is assumed to earn the
        // current average, so the result stays at that average after rounding; e.g. adding 5
        // credits gives (35 + 17.5) / 15 = 3.5.
        val pendingPoints =
            pending
                .filter { it.score == null && abs(it.credits).isFinite() && it.credits > 0.0 }
                .sumOf { it.credits * averagePoint }
        val totalCredits = report.gradedCredits + pendingCredits
        if (totalCredits <= 0.0) return null
        return StatsTime.round2((gradedPoints + pendingPoints) / totalCredits)
    }

    fun buildRisks(
        grades: GradeReport?,
        attendance: AttendanceStats?,
    ): List<FailRiskItem> {
        // Keyed by course name and kept in insertion order, so that attendance entries later merge
        // into the grade-based item for the same name.
        val byCourse = linkedMapOf<String, FailRiskItem>()
        grades?.graded?.forEach { course ->
            val score = course.score ?: return@forEach
            val reasons = mutableListOf<String>()
            var level = RiskLevel.LOW
            if (score < PASS_SCORE) {
                level = RiskLevel.HIGH
                reasons += "已低于及格线 ${StatsTime.formatDecimal(PASS_SCORE, 0)} 分"
            } else if (score < DANGER_SCORE) {
                level = RiskLevel.MEDIUM
                // Reports the margin above the pass line; e.g. a score of 65 gives 5.
                reasons += "离及格线只有 ${StatsTime.formatDecimal(score - PASS_SCORE, 0)} 分出头的余量"
            }
            // Attendance is matched to a grade by course name, and the first match wins.
            val slice =
                attendance?.courses?.firstOrNull {
                    it.courseName == course.courseName
                }
            // Courses with no counted attendance records are not judged. A rate below 0.60 or an
            // existing HIGH gives HIGH; otherwise the level becomes MEDIUM.
            if (slice != null && slice.counts.counted > 0 && slice.rate < ATTENDANCE_RISK_RATE) {
                level = if (slice.rate < 0.60 || level == RiskLevel.HIGH) RiskLevel.HIGH else RiskLevel.MEDIUM
                reasons += "出勤率只有 ${slice.rateText}"
            }
            // Only courses with at least one reason are recorded, so every stored grade item is
            // MEDIUM or HIGH.
            if (reasons.isNotEmpty()) {
                byCourse[course.courseName] =
                    FailRiskItem(
                        courseName = course.courseName,
                        credits = course.credits,
                        score = score,
                        attendanceRate = slice?.rate,
                        level = level,
                        reasons = reasons,
                        suggestion = suggestionFor(level),
                    )
            }
        }
        attendance?.attention?.forEach { item ->
            val old = byCourse[item.courseName]
            if (old != null) {
                // An existing HIGH is kept; otherwise the attention item's rate alone decides
                // between HIGH and MEDIUM.
                val merged = old.level.takeIf { level -> level == RiskLevel.HIGH } ?: if (item.rate < 0.60) RiskLevel.HIGH else RiskLevel.MEDIUM
                byCourse[item.courseName] =
                    old.copy(
                        level = merged,
                        reasons = (old.reasons + "出勤规则命中：${item.reasons.joinToString("、") { it.label }}").distinct(),
                        suggestion = suggestionFor(merged),
                    )
            } else {
                // Courses flagged only by attendance get 0 credits and no score.
                val level = if (item.rate < 0.60) RiskLevel.HIGH else RiskLevel.MEDIUM
                byCourse[item.courseName] =
                    FailRiskItem(
                        courseName = item.courseName,
                        credits = 0.0,
                        score = null,
                        attendanceRate = item.rate,
                        level = level,
                        reasons = listOf("出勤规则命中：${item.reasons.joinToString("、") { it.label }}"),
                        suggestion = suggestionFor(level),
                    )
            }
        }
        // Sorted by descending `RiskLevel` ordinal, then by lower score first, with a missing
        // score counted as 0, then by name.
        return byCourse.values.sortedWith(
            compareByDescending<FailRiskItem> { it.level.ordinal }
                .thenBy { it.score ?: 0.0 }
                .thenBy { it.courseName },
        )
    }

    /**
     * Maps each risk level to its fixed advice text, so that new and merged items stay consistent.
     */
    private fun suggestionFor(level: RiskLevel): String =
        when (level) {
            RiskLevel.HIGH -> "优先补这门：先跟老师确认补救方式，再把复习排到最近的空档。"
            RiskLevel.MEDIUM -> "这门要盯紧：把复习拆到每周，优先保证出勤。"
            RiskLevel.LOW -> "保持现在的节奏即可。"
        }
}
