/*
 * Holds the suggested credits for one remaining term, split by plan module, and renders them as
 * one sentence.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * @param termIndex 1-based，剩余的第几个学期
 * @param totalCredits 这个学期的总学分
 * @param byModule 这个学期各模块的学分分布
 */
data class TermLoad(
    val termIndex: Int,
    val totalCredits: Double,
    val byModule: Map<com.cyrovio.schedule.core.domain.planning.PlanModule, Double>,
) {
    fun describe(): String {
        // Drops modules with zero or negative credits; if none are left, the parenthesised
        // breakdown is omitted, so {A: 3.0, B: 0.0} lists only A.
        val parts = byModule.entries.filter { it.value > 0.0 }
            .joinToString("、") { "${it.key.label} ${formatCredits(it.value)}" }
        return "剩余第${termIndex}学期建议 ${formatCredits(totalCredits)} 学分" +
            if (parts.isBlank()) "" else "（$parts）"
    }
}
