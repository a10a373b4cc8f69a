/*
 * Collects the issues found for one candidate placement and turns them into a single user-facing
 * verdict. The severity filters split the issue list into groups, and sortedIssues fixes a stable
 * display order. explain builds a headline from the group counts, followed by one line per sorted
 * issue.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * 把候选课程的一个放置位置可能产生的所有问题汇总为一份报告，
 * 并提供"可排课 / 拒绝原因"的统一解释。
 */
data class ConflictReport(
    val candidate: Placement,
    val courseName: String,
    val issues: List<PlanIssue> = emptyList()
) {
    val blockingIssues: List<PlanIssue> get() = issues.filter { it.severity == PlanSeverity.BLOCK }
    val warningIssues: List<PlanIssue> get() = issues.filter { it.severity == PlanSeverity.WARN }
    val infoIssues: List<PlanIssue> get() = issues.filter { it.severity == PlanSeverity.INFO }

    /** 是否存在阻止级问题。 */
    val hasBlocking: Boolean get() = issues.any { it.severity == PlanSeverity.BLOCK }

    /** 最高严重级别，若无问题则为 INFO。 */
    val maxSeverity: PlanSeverity get() = issues.minByOrNull { it.severity }?.severity ?: PlanSeverity.INFO

    /**
     * Issues are ordered by severity ordinal, then by day (a missing day counts as 0), then by
     * kind ordinal, with the description text as the final tie-breaker.
     */
    fun sortedIssues(): List<PlanIssue> = issues.sortedWith(
        compareBy({ it.severity.ordinal }, { it.day ?: 0 }, { it.kind.ordinal }, { it.describe() })
    )

    /** 面向用户的多行文字说明（拒绝原因 / 排课结论）。 */
    fun explain(): String {
        val sorted = sortedIssues()
        if (sorted.isEmpty()) return "该时段可以排课，未发现冲突。"
        // The headline reports the most serious tier present. For example, 1 block, 2 warn and 0
        // info issues give the not-schedulable line with counts 2 and 0.
        val head = when {
            blockingIssues.isNotEmpty() -> "该时段不可排课：${blockingIssues.size} 处阻止级冲突" +
                "（提醒 ${warningIssues.size}、提示 ${infoIssues.size}）"
            warningIssues.isNotEmpty() -> "该时段可以排课，但有 ${warningIssues.size} 处提醒" +
                "（提示 ${infoIssues.size}）"
            else -> "该时段可以排课，仅有 ${infoIssues.size} 条提示"
        }
        val body = sorted.joinToString("\n") { "· [${it.severity.label}] ${it.describe()}" }
        return "$head：\n$body"
    }
}
