/*
 * Turns a list of grade entries into a report. Each entry is first checked for positive finite
 * credits. It is then graded from a valid grade point, or else from a valid score, or put on the
 * missing list with a reason. Graded courses feed credit-weighted 4- and 5-point GPAs, a
 * credit-weighted average score, per-type breakdowns and a ranked list of below-average courses.
 * The object holds no state between calls.
 */
package com.cyrovio.schedule.core.domain.insight

internal object GradeAnalytics {
    /**
     * Linear from 60 upward: 85 gives (85-50)/10 = 3.5, exactly 60 gives 1.0 and 100 gives 5.0.
     * Any score below 60, or any non-finite score, gives 0.
     */
    fun point5Of(score: Double): Double = when {
        !score.isFinite() -> 0.0
        score < 60.0 -> 0.0
        else -> ((score - 50.0) / 10.0).coerceIn(0.0, 5.0)
    }

    /**
     * Steps by tens, unlike the linear 5-point scale: a score of 85 gives 3.0 here but 3.5 from
     * point5Of.
     */
    fun point4Of(score: Double): Double = when {
        !score.isFinite() -> 0.0
        score >= 90.0 -> 4.0
        score >= 80.0 -> 3.0
        score >= 70.0 -> 2.0
        score >= 60.0 -> 1.0
        else -> 0.0
    }

    /**
     * Clamps to 0..5 and then rescales proportionally, so 3.5 becomes 2.8 before StatsTime.round2;
     * non-finite input gives 0.
     */
    fun point4OfPoint5(point5: Double): Double =
        if (point5.isFinite()) StatsTime.round2(point5.coerceIn(0.0, 5.0) * 4.0 / 5.0) else 0.0

    fun analyze(grades: List<GradeEntry>): GradeReport {
        val graded = mutableListOf<GradedCourse>()
        val missing = mutableListOf<MissingGrade>()
        grades.forEach { entry ->
            val name = entry.courseName.ifBlank { "未命名课程" }
            // Bad credits stop the entry before any score check. It is recorded with 0.0 credits,
            // so it adds nothing to missingCredits.
            if (!entry.credits.isFinite() || entry.credits <= 0.0) {
                missing += MissingGrade(name, 0.0, MissingReason.INVALID_CREDITS)
                return@forEach
            }

            // Out-of-range or non-finite values become null here but stay non-null on the entry,
            // which lets the later branches tell an invalid value from an absent one.
            val validScore = entry.score?.takeIf { it.isFinite() && it in 0.0..100.0 }
            val validGradePoint = entry.gradePoint?.takeIf { it.isFinite() && it in 0.0..5.0 }
            // A valid grade point takes precedence over the score.
            when {
                validGradePoint != null -> graded += GradedCourse(
                    courseName = name,
                    credits = entry.credits,
                    courseType = entry.courseType,
                    score = validScore,
                    point5 = validGradePoint,
                    point4 = point4OfPoint5(validGradePoint),
                    source = GradeSource.GRADE_POINT,
                )
                validScore != null -> graded += GradedCourse(
                    courseName = name,
                    credits = entry.credits,
                    courseType = entry.courseType,
                    score = validScore,
                    point5 = point5Of(validScore),
                    point4 = point4Of(validScore),
                    source = GradeSource.SCORE,
                )
                // Reached only when neither value is valid; an invalid score is reported ahead of
                // an invalid grade point.
                entry.score != null -> missing += MissingGrade(name, entry.credits, MissingReason.INVALID_SCORE)
                entry.gradePoint != null -> missing += MissingGrade(name, entry.credits, MissingReason.INVALID_GRADE_POINT)
                else -> missing += MissingGrade(name, entry.credits, MissingReason.NO_SCORE)
            }
        }

        val totalCredits = StatsTime.round2(graded.sumOf { it.credits })
        val missingCredits = StatsTime.round2(missing.sumOf { it.credits })
        val scored = graded.filter { it.score != null }
        val scoredCredits = scored.sumOf { it.credits }
        // Only courses with a valid score count, including grade-point courses that also carry
        // one; the result is null when none do. Example: 4 credits at 90 and 2 credits at 60 give
        // 480/6 = 80.
        val average = if (scoredCredits <= 0.0) null else scored.sumOf { it.score!! * it.credits } / scoredCredits
        // Courses scored below the credit-weighted average, ranked by credit-weighted gap.
        val suggestions = average?.let { avg ->
            graded.filter { it.score != null && it.score < avg }.map {
                // In that example, the course at 60 gets a gap of 20 and an impact of 2*20 = 40.
                // Ties on impact sort by lower score, then by name.
                val improvement = avg - it.score!!
                GradeSuggestion(
                    courseName = it.courseName,
                    score = StatsTime.round2(it.score),
                    credits = it.credits,
                    gap = StatsTime.round2(improvement),
                    impact = StatsTime.round2(it.credits * improvement),
                    courseType = it.courseType,
                )
            }.sortedWith(compareByDescending<GradeSuggestion> { it.impact }.thenBy { it.score }.thenBy { it.courseName })
        }.orEmpty()

        // Goes in enum order, so byType follows REQUIRED, ELECTIVE, PUBLIC and leaves out types
        // with no graded course.
        val typeStats = GradeCourseType.entries.mapNotNull { type ->
            val allForType = graded.filter { it.courseType == type }
            if (allForType.isEmpty()) return@mapNotNull null
            val typeScored = allForType.filter { it.score != null }
            val typeScoredCredits = typeScored.sumOf { it.credits }
            TypeGradeStats(
                type = type,
                courseCount = allForType.size,
                credits = StatsTime.round2(allForType.sumOf { it.credits }),
                gpa4 = weightedGpa(allForType) { it.point4 },
                gpa5 = weightedGpa(allForType) { it.point5 },
                averageScore = if (typeScoredCredits <= 0.0) {
                    null
                } else {
                    StatsTime.round2(typeScored.sumOf { it.score!! * it.credits } / typeScoredCredits)
                },
                creditShareText = StatsTime.percent(allForType.sumOf { it.credits }, totalCredits),
            )
        }

        return GradeReport(
            gpa4 = weightedGpa(graded) { it.point4 },
            gpa5 = weightedGpa(graded) { it.point5 },
            averageScore = average?.let(StatsTime::round2),
            gradedCredits = totalCredits,
            missingCredits = missingCredits,
            graded = graded,
            byType = typeStats,
            missing = missing,
            suggestions = suggestions,
        )
    }

    /**
     * Credit-weighted mean of the selected point. Returns 0.0 instead of dividing when total
     * credits are not positive, as with an empty list.
     */
    fun weightedGpa(courses: List<GradedCourse>, point: (GradedCourse) -> Double): Double {
        val credits = courses.sumOf { it.credits }
        return if (credits <= 0.0) 0.0 else StatsTime.round2(courses.sumOf { point(it) * it.credits } / credits)
    }
}
