/*
 * Checks a list of type steps, by default the shared registry, and returns every problem found
 * instead of throwing. Each step goes through the per-step checks in list order, and then a second
 * pass over the steps sorted by size adds Info notes, so the issues come out grouped in that
 * order. The checks read TypeScale's thresholds and TypeStep's derived ratio and weight flag.
 * hasError reduces the result to pass or fail.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 可访问排版准入审计器。**纯函数**，无 Compose / Android 依赖。
 *
 * 规则（按严重度分级）：
 * - Error：阶梯空、字号非正、字号 < 最小可访问字号、字重非法、lineHeight < fontSize、重复角色、行数上限非正
 * - Warning：lineHeight 比过小（< 1.15x，中文容易咬行）或过大（> 1.8x 视觉发散）
 *           letterSpacing 越界（< -1.0sp 或 > 1.5sp）
 * - Info：同一字号不同字重（合法，但需要确认是否真的不是重复登记）
 */
object TypeScaleAuditor {

    fun audit(steps: List<TypeStep> = TypeScale.steps): List<TypeIssue> {
        val issues = mutableListOf<TypeIssue>()
        // An empty list yields exactly one Error with no role and skips all other checks.
        if (steps.isEmpty()) {
            issues += TypeIssue(TypeIssueSeverity.Error, null, "字号阶梯为空")
            return issues
        }
        // add returns false only for a repeat, so the first step of a role is never flagged and
        // three copies give two Errors.
        val seenRoles = HashSet<TypeRole>()
        steps.forEach { step ->
            if (!seenRoles.add(step.role)) {
                issues += TypeIssue(TypeIssueSeverity.Error, step.role, "角色重复：${step.role}")
            }
            // A non-positive size also trips the minimum-size check for any role but Overline, and
            // its ratio reads as 0. So fontSize 0 with lineHeight 16 yields two Errors plus a
            // ratio Warning.
            if (step.fontSizeSp <= 0f) {
                issues += TypeIssue(TypeIssueSeverity.Error, step.role, "字号必须为正：${step.fontSizeSp}")
            }
            // Overline 是"放宽字距的极小眉题"，本就比 12sp 还小（10sp）；豁免 12sp 下限
            if (step.fontSizeSp < TypeScale.MinAccessibleSizeSp &&
                step.role != TypeRole.Overline
            ) {
                issues += TypeIssue(
                    TypeIssueSeverity.Error,
                    step.role,
                    "字号 ${step.fontSizeSp}sp 低于可访问下限 ${TypeScale.MinAccessibleSizeSp}sp",
                )
            }
            if (!step.weightValid) {
                issues += TypeIssue(
                    TypeIssueSeverity.Error,
                    step.role,
                    "字重非法（须为 100..900 的整百）：${step.weight}",
                )
            }
            if (step.lineHeightSp < step.fontSizeSp) {
                issues += TypeIssue(
                    TypeIssueSeverity.Error,
                    step.role,
                    "行高 ${step.lineHeightSp}sp 小于字号 ${step.fontSizeSp}sp",
                )
            }
            val ratio = step.lineHeightRatio
            if (ratio < TypeScale.MinLineHeightRatio) {
                issues += TypeIssue(
                    TypeIssueSeverity.Warning,
                    step.role,
                    "行高倍率 $ratio 过小（中文会咬行）",
                )
            }
            if (ratio > TypeScale.MaxLineHeightRatio) {
                issues += TypeIssue(
                    TypeIssueSeverity.Warning,
                    step.role,
                    "行高倍率 $ratio 过大（版面发散）",
                )
            }
            // Both bounds are inclusive, so -1sp and 1.5sp pass, and Overline's 0.8sp stays
            // inside.
            if (step.letterSpacingSp > 1.5f || step.letterSpacingSp < -1f) {
                issues += TypeIssue(
                    TypeIssueSeverity.Warning,
                    step.role,
                    "字距 ${step.letterSpacingSp}sp 越界",
                )
            }
            if (step.maxLines != Int.MAX_VALUE && step.maxLines <= 0) {
                issues += TypeIssue(
                    TypeIssueSeverity.Error,
                    step.role,
                    "行数上限必须为正：${step.maxLines}",
                )
            }
        }
        // Info：相同字号不同字重的重合
        val bySize = steps.sortedByDescending { it.fontSizeSp }
        // The stable descending sort puts equal sizes side by side, but only neighbours are
        // compared. For the registry, Body/BodyEmphasis at 15sp gives one Info, and at 13sp
        // Label/LabelStrong and LabelStrong/Mono each give one. Label and Mono are never compared,
        // but they share a weight anyway.
        for (i in 1 until bySize.size) {
            val cur = bySize[i]
            val prev = bySize[i - 1]
            if (cur.fontSizeSp == prev.fontSizeSp &&
                cur.role != prev.role && cur.weight != prev.weight
            ) {
                issues += TypeIssue(
                    TypeIssueSeverity.Info,
                    cur.role,
                    "与 ${prev.role} 同字号但字重不同，确认不是重复档",
                )
            }
        }
        return issues
    }

    fun hasError(issues: List<TypeIssue>): Boolean =
        issues.any { it.severity == TypeIssueSeverity.Error }
}
