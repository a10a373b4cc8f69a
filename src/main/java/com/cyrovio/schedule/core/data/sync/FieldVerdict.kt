/*
 * Holds one field's merge outcome: either a decided value with its note, optional conflict kind
 * and recommended choice, or an unresolved conflict for the user.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 单个字段的合并结论。
 *
 * - [Value] 已判定，[note] 写明「取谁 + 为什么」
 * - [Conflict] 不替用户做主，带说明和建议
 */
sealed interface FieldVerdict {
    data class Value(
        val value: String?,
        val note: String,
        val conflictKind: MergeConflictKind? = null,
        val recommended: FieldChoice = FieldChoice.KeepLocal,
    ) : FieldVerdict

    data class Conflict(
        val note: String,
        val recommended: FieldChoice,
    ) : FieldVerdict
}
