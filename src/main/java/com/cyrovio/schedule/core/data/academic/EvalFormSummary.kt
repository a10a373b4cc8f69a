/*
 * Summarises submissions for one evaluation form, turning the average total into a score rate and
 * percent text, and checking whether the sample is large enough.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.roundToInt

data class EvalFormSummary(
    val form: EvalForm,
    val submissions: Int,
    val averageTotal: Double,
    val maxTotal: Double,
    val questionSummaries: List<EvalQuestionSummary>
) {
    /**
     * A maxTotal of zero or less gives 0.0 and skips the division; otherwise the ratio goes
     * through TranscriptNumbers.trimNum.
     */
    val scoreRate: Double
        get() = if (maxTotal <= 0.0) 0.0 else TranscriptNumbers.trimNum(averageTotal / maxTotal).toDouble()
    /**
     * A rate of 0.876 becomes 87.6, which rounds to "88%".
     */
    val scoreRateText: String get() = "${(scoreRate * 100).roundToInt()}%"
    fun enoughSamples(minSamples: Int = 5): Boolean = submissions >= minSamples
}
