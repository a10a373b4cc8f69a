/*
 * Compares a current and a previous term through metrics and per-course deltas, and derives course
 * counts from delta statuses.
 */
package com.cyrovio.schedule.core.domain.report

/** 两学期差异比较。 */
data class TermComparison(
    val relation: ComparisonRelation,
    val currentLabel: String,
    val previousLabel: String,
    val metrics: List<ComparisonMetric>,
    val courseDeltas: List<CourseDelta>,
    val attributions: List<ComparisonAttribution>,
    val headline: String,
    /** 是否有可比较的数据。 */
    val hasData: Boolean,
) {
    /**
     * The current label always comes first, e.g. "X vs Y".
     */
    val pairText: String get() = "$currentLabel vs $previousLabel"
    val newCourseCount: Int get() = courseDeltas.count { it.status == CourseDeltaStatus.NEW }
    val droppedCourseCount: Int get() = courseDeltas.count { it.status == CourseDeltaStatus.DROPPED }
    /**
     * Counts every status except UNCHANGED, so NEW and DROPPED deltas are included too.
     */
    val changedCourseCount: Int get() = courseDeltas.count { it.status != CourseDeltaStatus.UNCHANGED }
}
