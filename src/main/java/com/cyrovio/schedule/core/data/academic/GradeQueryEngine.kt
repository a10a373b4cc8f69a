/*
 * Filters, groups and aggregates CourseGrade lists without holding state. filter applies every
 * criterion of a GradeQueryFilter and hands the keyword check to matchesKeyword. groupByTerm
 * buckets grades by term code and attaches a summarize result to each bucket. The remaining
 * functions derive level shares, below-average improvement hints and grade-component totals. Every
 * statistic drops superseded grades first, while filter keeps them only when includeSuperseded is
 * set.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.abs
import kotlin.math.max

/** 纯计算引擎：筛选、统计、分组。无 IO、无副作用。 */
object GradeQueryEngine {

    fun filter(grades: List<CourseGrade>, filter: GradeQueryFilter): List<CourseGrade> {
        // Each grade is rejected at the first criterion it fails; an empty termCodes, attributes
        // or attempts set imposes no restriction.
        return grades.filter { g ->
            if (!filter.includeSuperseded && g.superseded) return@filter false
            if (filter.termCodes.isNotEmpty() && g.termCode !in filter.termCodes) return@filter false
            if (!matchesKeyword(g, filter.keyword)) return@filter false
            if (filter.attributes.isNotEmpty() && g.attribute !in filter.attributes) return@filter false
            if (filter.attempts.isNotEmpty() && g.attemptKind !in filter.attempts) return@filter false
            if (filter.onlyFailed && g.passed) return@filter false
            // Pending means no score, no grade point and blank score text, the same test summarize
            // uses for pendingCount.
            if (filter.onlyPending && (g.score != null || g.gradePoint != null || g.scoreText.isNotBlank())) {
                return@filter false
            }
            val score = g.score
            // Score bounds are inclusive and reject grades without a numeric score, so with
            // minScore 60 and maxScore 80 a score of 80 stays while an unscored course is dropped.
            if (filter.minScore != null && (score == null || score < filter.minScore!!)) return@filter false
            if (filter.maxScore != null && (score == null || score > filter.maxScore!!)) return@filter false
            true
        }
    }

    fun matchesKeyword(grade: CourseGrade, keyword: String): Boolean {
        // A blank or whitespace-only keyword matches every grade; otherwise the match is a
        // case-insensitive substring test on course name, code or teacher.
        val needle = keyword.trim()
        if (needle.isEmpty()) return true
        val lower = needle.lowercase()
        return grade.courseName.lowercase().contains(lower) ||
            grade.courseCode.lowercase().contains(lower) ||
            grade.teacher.lowercase().contains(lower)
    }

    fun groupByTerm(grades: List<CourseGrade>): List<TermGradeGroup> {
        return grades.groupBy { it.termCode }
            .map { (code, bucket) ->
                val term = AcademicTerm.parse(code) ?: AcademicTerm(code, code)
                TermGradeGroup(term, bucket, summarize(bucket))
            }
            .sortedWith(compareBy(AcademicTerm.DESC) { it.term })
    }

    fun summarize(grades: List<CourseGrade>, scale: GradeScale = GradeScale.Point4): GradeSummary {
        val countable = grades.filterNot { it.superseded }
        val totalCredit = countable.sumOf { it.credit }.round2()
        val earnedCredit = countable.filter { it.passed }.sumOf { it.credit }.round2()
        val scored = countable.mapNotNull { g -> g.score?.let { g to it } }
        // The average is credit-weighted over scored courses only: 90 with 2 credits and 70 with 3
        // give (180 + 210) / 5 = 78.0, and it stays null when those courses carry no credit.
        val avg = if (scored.sumOf { it.first.credit } <= 0.0) {
            null
        } else {
            val weighted = scored.sumOf { (g, s) -> s * g.credit }
            (weighted / scored.sumOf { it.first.credit }).round2()
        }
        val gpaCredit = countable.sumOf { it.point(scale) * it.credit }
        // The GPA denominator covers every countable course, scored or not, and a zero total
        // yields 0.0 rather than null.
        val gpaDeno = countable.sumOf { it.credit }
        val gpa = if (gpaDeno <= 0.0) 0.0 else (gpaCredit / gpaDeno).round2()
        // failCount counts only failed grades that have a numeric score.
        return GradeSummary(
            courseCount = countable.size,
            totalCredits = totalCredit,
            earnedCredits = earnedCredit,
            averageScore = avg,
            averagePoint = gpa,
            passCount = countable.count { it.passed },
            failCount = countable.count { !it.passed && it.score != null },
            pendingCount = countable.count { it.score == null && it.gradePoint == null && it.scoreText.isBlank() },
        )
    }

    fun levelDistribution(grades: List<CourseGrade>): List<LevelBucket> {
        val pool = grades.filterNot { it.superseded }
        val total = pool.size
        // Buckets follow GradeLevel declaration order and empty levels are omitted; share is the
        // bucket's fraction of all non-superseded grades, so 3 of 8 gives 0.375 before rounding.
        return GradeLevel.entries.mapNotNull { level ->
            val bucket = pool.filter { it.level == level }
            if (bucket.isEmpty()) {
                null
            } else {
                LevelBucket(
                    level = level,
                    count = bucket.size,
                    credits = bucket.sumOf { it.credit }.round2(),
                    share = if (total > 0) (bucket.size.toDouble() / total).round2() else 0.0,
                )
            }
        }
    }

    /**
     * 目标均分提升建议：挑出低于当前加权均分的课程（按分数升序，最多 limit 门），
     * 给出提到目标均分所需的提分，以及按学分占比估算的均分增量。
     * targetLift 为目标均分比当前加权均分高多少分。
     */
    fun improvementHints(
        grades: List<CourseGrade>,
        targetLift: Double = 1.0,
        limit: Int = 5,
    ): List<GradeImprovementHint> {
        val scored = grades.filterNot { it.superseded }.mapNotNull { g -> g.score?.let { g to it } }
        if (scored.isEmpty()) return emptyList()
        val totalCredit = scored.sumOf { it.first.credit }
        if (totalCredit <= 0.0) return emptyList()
        // currentAvg stays unrounded, and only courses strictly below it become hints, lowest
        // score first.
        val currentAvg = scored.sumOf { (g, s) -> s * g.credit } / totalCredit
        val targetAvg = currentAvg + targetLift
        return scored.asSequence()
            .filter { (_, s) -> s < currentAvg }
            .sortedBy { it.second }
            .take(limit)
            .map { (g, s) ->
                val gap = max(0.0, targetAvg - s)
                // gap is clamped at zero for a negative targetLift, and gpaLift is the rise in the
                // weighted average if this course alone gained gap points. For example, 90 with 3
                // credits and 60 with 1 credit give an average of 82.5 and a target of 83.5, so
                // the 60 gets delta 23.5 and gpaLift 23.5 / 4 = 5.875 before rounding.
                GradeImprovementHint(
                    courseName = g.courseName,
                    termCode = g.termCode,
                    score = s,
                    credit = g.credit,
                    target = targetAvg.round2(),
                    delta = gap.round2(),
                    gpaLift = if (totalCredit <= 0.0) 0.0 else (g.credit * gap / totalCredit).round2(),
                )
            }
            .toList()
    }

    /** 成绩组成详情聚合：汇总占比与加权分，并校验占比和是否约为 1.00。 */
    fun detailSummary(items: List<GradeDetailItem>): GradeDetailSummary {
        val ratioSum = items.sumOf { it.ratio }.round2()
        val weighted = items.sumOf { it.weighted }.round2()
        // balanced lets the rounded ratio total differ from 1.0 by up to 0.01, so totals of 0.99
        // or 1.01 pass and 0.98 fails.
        return GradeDetailSummary(
            items = items,
            weightedTotal = weighted,
            ratioTotal = ratioSum,
            balanced = abs(1.0 - ratioSum).round2() <= 0.01,
        )
    }
}
