/*
 * Holds one question's aggregated results and derives a score rate as the average divided by the
 * question's maxScore, clamped to 0..1.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 单道题的已评结果汇总（纯数据，UI 只负责渲染）。
 * - 打分题：[count] + [average]/[max]/[min]，[scoreRate] 为相对满分的得分率（0~1）；
 * - 选择题：[choiceCounts] 为各选项对应的数值；
 * - 文本题：[textSamples] 为文字反馈样例。
 */
data class EvalQuestionSummary(
    val question: EvalQuestion,
    val count: Int,
    val average: Double?,
    val max: Double?,
    val min: Double?,
    val choiceCounts: Map<String, Int> = emptyMap(),
    val textSamples: List<String> = emptyList()
) {
    /** 相对满分的得分率（0~1），满分不为正或无平均分时为 null。 */
    val scoreRate: Double?
        get() {
            val avg = average ?: return null
            if (question.maxScore <= 0) return null
            // For example, an average of 4.2 with maxScore 5.0 gives 0.84, and an average above
            // maxScore clamps to 1; the result passes through trimNum before conversion.
            return TranscriptNumbers.trimNum((avg / question.maxScore).coerceIn(0.0, 1.0)).toDouble()
        }
}
