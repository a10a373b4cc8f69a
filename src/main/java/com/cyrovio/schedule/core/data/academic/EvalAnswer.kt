/*
 * Carries one answer to an evaluation question: an optional score, selected choices or free text.
 */
package com.cyrovio.schedule.core.data.academic

data class EvalAnswer(
    val questionId: String,
    val score: Double? = null,
    val choices: List<String> = emptyList(),
    val text: String = ""
)
