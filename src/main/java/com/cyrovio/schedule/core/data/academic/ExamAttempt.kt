/*
 * Classifies exam names by keyword containment.
 */
package com.cyrovio.schedule.core.data.academic

/** 考试性质：从考试名称识别正常 / 补考 / 重修。 */
enum class ExamAttempt(val label: String, val keywords: List<String>) {
    Normal("正常考试", listOf("正常")),
    Makeup("补考", listOf("补考")),
    Retake("重修", listOf("重修"));

    companion object {
        fun detect(text: String): ExamAttempt? {
            val value = text.trim()
            if (value.isEmpty()) return null
            // Entries are checked in declaration order, so a name containing both 正常 and 补考 yields
            // Normal, and no match yields null.
            return entries.firstOrNull { attempt -> attempt.keywords.any { value.contains(it) } }
        }
    }
}
