/*
 * Wraps a string identifier; of builds one from raw text, dropping control characters, '|', ';'
 * and '='.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 栈条目唯一标识。
 */
data class PaneKey(val value: String) {
    val stableId: String get() = value.trim()

    companion object {
        // Null or fully filtered input becomes "pane", and at most 64 characters are kept.
        fun of(raw: String?): PaneKey {
            val stable = raw.orEmpty()
                .trim()
                .filter { it.code >= 32 && it != '|' && it != ';' && it != '=' && it != '\n' }
                .take(64)
                .ifEmpty { "pane" }
            return PaneKey(stable)
        }
    }
}
