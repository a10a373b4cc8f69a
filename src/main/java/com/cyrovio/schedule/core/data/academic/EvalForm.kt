/*
 * Describes a teaching-evaluation form for one course; each count and total is a getter recomputed
 * from the question list on every read.
 */
package com.cyrovio.schedule.core.data.academic

// ── 教学评价 ────────────────────────────────────────────────────────────────

data class EvalForm(
    val id: String,
    val title: String,
    val courseCode: String = "",
    val courseName: String = "",
    val teacher: String = "",
    val termCode: String = "",
    val questions: List<EvalQuestion> = emptyList()
) {
    val questionCount: Int get() = questions.size
    /**
     * Only Score questions count, each as maxScore times weight, so maxScore 5 with weight 2 plus
     * maxScore 10 with weight 1 gives 20.
     */
    val maxTotal: Double
        get() = questions.filter { it.type == EvalQuestionType.Score }.sumOf { it.maxScore * it.weight }
    val requiredCount: Int get() = questions.count { it.required }
    /**
     * Blank dimensions are dropped and distinct keeps first-appearance order.
     */
    val dimensions: List<String>
        get() = questions.map { it.dimension }.filter { it.isNotBlank() }.distinct()
}
