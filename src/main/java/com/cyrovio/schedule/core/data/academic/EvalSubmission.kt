/*
 * Holds one submitted answer sheet with lookup by question id.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 一次评教提交的答卷：表单标识、各题作答与提交时间。
 */
data class EvalSubmission(
    val formId: String,
    val answers: List<EvalAnswer> = emptyList(),
    val submittedAt: Long = 0L
) {
    /**
     * Returns the first match when ids repeat, and null when none match.
     */
    fun answer(questionId: String): EvalAnswer? = answers.find { it.questionId == questionId }
}
