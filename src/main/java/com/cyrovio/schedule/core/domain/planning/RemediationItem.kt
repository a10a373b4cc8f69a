package com.cyrovio.schedule.core.domain.planning

/** 建议补修的一项。 */
data class RemediationItem(
    val rank: Int,
    val kind: RemediationKind,
    val module: PlanModule,
    val title: String,
    val credits: Double,
    val priority: Double,
    val courseId: String? = null,
) {
    /** Human-readable form. */
    fun describe(): String =
        "$rank. ${kind.label}·${module.label}：$title" +
            "（${formatCredits(credits)} 学分，优先级 ${formatScore(priority)}）"
}
