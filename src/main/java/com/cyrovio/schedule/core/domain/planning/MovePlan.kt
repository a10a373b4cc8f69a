/*
 * Bundles move candidates for one target course with evaluation counts and an optional note.
 */
package com.cyrovio.schedule.core.domain.planning

/** 搬课建议的结果，包含候选清单与诊断提示。 */
data class MovePlan(
    val targetId: String,
    val targetName: String,
    val candidates: List<MoveCandidate> = emptyList(),
    val evaluated: Int = 0,
    val blockedExcluded: Int = 0,
    val note: String = "",
) {
    val isEmpty: Boolean get() = candidates.isEmpty()

    fun explain(): String {
        // A non-blank note replaces the whole explanation, even when candidates exist; otherwise
        // only the first three candidates are summarised.
        if (note.isNotBlank()) return note
        if (candidates.isEmpty()) return "没有满足条件的候选时段。"
        val summary = candidates.take(3).joinToString("；") { it.explain() }
        return "共评估 $evaluated 个时段，排除 $blockedExcluded 个阻止级冲突，给出 ${candidates.size} 个候选。优先：$summary"
    }
}
