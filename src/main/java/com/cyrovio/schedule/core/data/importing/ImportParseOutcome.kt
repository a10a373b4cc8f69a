/*
 * Holds the result of parsing an import: success means a draft exists, and the message joins the
 * warnings on success, or both the strict and lenient error lists on failure.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportParseOutcome(
    val draft: ImportDraft?,
    val format: ImportInputFormat,
    val usedTolerance: Boolean = false,
    val strictErrors: List<String> = emptyList(),
    val lenientErrors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    val success: Boolean get() = draft != null

    val userMessage: String? get() = when {
        success && warnings.isEmpty() -> null
        success -> warnings.joinToString("；")
        else -> "本地校验失败：${strictErrors.joinToString("；")}；容错清洗后仍失败：${lenientErrors.joinToString("；")}"
    }
}
