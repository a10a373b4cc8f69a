package com.cyrovio.schedule.core.data.social

/**
 * Result of a [SensitiveWordFilter] scan: the text with every hit replaced by `*`, the words that were hit,
 * and the resulting [level] ([SensitiveLevel.BLOCKED] when any blocked word was hit, [SensitiveLevel.MASKED]
 * when only masked words were hit, otherwise [SensitiveLevel.CLEAN]).
 */
data class SensitiveScan(
    val text: String,
    val hits: List<String>,
    val level: SensitiveLevel,
) {
    /**
     * Exactly one of these three flags is true, since level holds a single value.
     */
    val blocked: Boolean get() = level == SensitiveLevel.BLOCKED
    val masked: Boolean get() = level == SensitiveLevel.MASKED
    val clean: Boolean get() = level == SensitiveLevel.CLEAN
}
