package com.cyrovio.schedule.core.data.social

enum class ReviewDimension(
    val label: String,
    val shortLabel: String,
    val weight: Double,
    val inverse: Boolean = false
) {
    /**
     * Weights total 1.0 (0.24+0.14+0.24+0.14+0.10+0.14), so their weighted sum of normalized
     * scores stays within 1..5.
     */
    CONTENT("教学内容", "内容", 0.24),
    WORKLOAD("作业负担", "作业", 0.14, true),
    GRADING("给分友好", "给分", 0.24),
    EXAM("考试难度", "考试", 0.14, true),
    INTERACTION("课堂互动", "互动", 0.10),
    GAIN("个人收获", "收获", 0.14);

    // Clamps stars to 1..5; inverse dimensions flip the scale so fewer stars score higher.
    fun normalized(stars: Int): Double {
        val clamped = stars.coerceIn(1, 5)
        // Example: 2 stars on WORKLOAD gives 4.0.
        return if (inverse) (6 - clamped).toDouble() else clamped.toDouble()
    }
}
