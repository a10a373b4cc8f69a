/*
 * Carries a pre-submit check result and builds a user-facing message from its two lists.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 提交前校验结果（UI 只负责渲染）。
 * @property valid 是否可提交。
 * @property missingRequired 未填写的必答题。
 * @property outOfRange 超出范围的题。
 */
data class EvalValidation(
    val valid: Boolean,
    val missingRequired: List<String> = emptyList(),
    val outOfRange: List<String> = emptyList()
) {
    /** 面向用户的汇总提示；通过时为空串。 */
    val message: String
        get() {
            // A valid result yields an empty message even when the lists are non-empty.
            if (valid) return ""
            val parts = mutableListOf<String>()
            if (missingRequired.isNotEmpty()) parts.add("未填写：${missingRequired.joinToString("、")}")
            if (outOfRange.isNotEmpty()) parts.add("超出范围：${outOfRange.joinToString("、")}")
            // For example, missing [A, B] and out-of-range [C] give 未填写：A、B；超出范围：C, while an
            // invalid result with both lists empty gives an empty string.
            return parts.joinToString("；")
        }
}
