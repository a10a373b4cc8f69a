/*
 * Describes one acceptable slot for moving a course: its placement, its score, the scoring reasons
 * and the plan issues found there. explain turns these into one line.
 */
package com.cyrovio.schedule.core.domain.planning

/** 单个可接受的搬课候选。 */
data class MoveCandidate(
    val placement: Placement,
    val score: Int,
    val reasons: List<MoveReason>,
    val issues: List<PlanIssue>,
    val travel: TravelEstimate?,
) {
    /**
     * Recomputed from issues on every read; issues with any severity other than WARN or INFO fall
     * into neither list.
     */
    val warnings: List<PlanIssue> get() = issues.filter { it.severity == PlanSeverity.WARN }
    val infos: List<PlanIssue> get() = issues.filter { it.severity == PlanSeverity.INFO }

    fun explain(): String {
        val delta = if (reasons.isEmpty()) "无加减分项" else reasons.joinToString("；") { "${it.label}(${signed(it.delta)})" }
        val conflict = if (issues.isEmpty()) "无冲突" else issues.joinToString("；") { it.describe() }
        return "${weekdayLabel(placement.day)}${sectionLabel(placement.startSection, placement.endSection)} " +
            "评分 $score：$delta；$conflict"
    }
}
