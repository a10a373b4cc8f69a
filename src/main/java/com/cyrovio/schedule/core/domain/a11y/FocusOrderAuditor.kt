/*
 * Runs fixed checks over a FocusOrder and collects every finding into one list without stopping
 * early. Duplicate-id findings come first, then per-group findings in insertion order, then the
 * optional skip-link check.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 焦点顺序审计器。
 *
 * 在不启动真实设备的情况下，按一组编码化的规则
 * 找出焦点重复 / 空组 / 逃逸 / 错位等问题。
 *
 * 运行方式：拿到 [FocusOrder]，调 [audit]，断言结果为空。
 */
object FocusOrderAuditor {

    /**
     * 对一组焦点拓扑进行完整审计。
     *
     * @param order 待审计的焦点拓扑
     * @param requireSkipLink 是否要求必须存在 [FocusRole.SkipLink]（默认 false）
     * @return 问题列表（空表示通过，不区分 severity）
     */
    fun audit(order: FocusOrder, requireSkipLink: Boolean = false): List<FocusIssue> {
        val issues = mutableListOf<FocusIssue>()

        // 1. 重复 id
        order.hasDuplicateItems().forEach { dupId ->
            issues += FocusIssue("焦点 id 重复：$dupId", severity = true)
        }

        order.all.forEach { group ->
            // 2. 空组
            if (group.isEmpty) {
                // An empty trapped group produces two issues: this one with severity true, and the
                // trap-specific one below.
                issues += FocusIssue(
                    "焦点组「${group.id}」是空的",
                    severity = group.trapped,
                )
            }

            // 3. 陷阱组必须至少有 1 项，否则焦点进入后无处可去
            if (group.trapped && group.isEmpty) {
                issues += FocusIssue(
                    "陷阱组「${group.id}」里没有任何可聚焦项，焦点会逃出弹层",
                    severity = true,
                )
            }

            // 4. 跳过链接必须是第一个
            if (group.role == FocusRole.SkipLink && group.order > 0) {
                // Only order > 0 is flagged, so zero and negative orders pass.
                issues += FocusIssue(
                    "跳过链接组不是第一个（order=${group.order}），Tab 顺序会失效",
                    severity = true,
                )
            }
        }

        // 5. 跳过链接缺失（仅当 requireSkipLink = true）
        if (requireSkipLink) {
            val has = order.all.any { it.role == FocusRole.SkipLink }
            if (!has) {
                // This is a reminder (severity false), yet it still makes the returned list
                // non-empty.
                issues += FocusIssue(
                    "缺少「跳到主内容」跳过链接焦点组",
                    severity = false,
                )
            }
        }

        // Callers must filter by severity themselves if reminders should not fail an empty-list
        // assertion.
        return issues
    }
}
