/*
 * Carries one import check result and renders it as a summary line, where incompatibility outranks
 * the migration flag.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 兼容性检查结果。
 */
data class CompatibilityVerdict(
    /** 是否可导入。false → 拒绝并展示 [reason]。 */
    val compatible: Boolean,

    /** 人类可读原因。 */
    val reason: String = "",

    /** 是否需要先经过迁移再导入。 */
    val needsMigration: Boolean = false,

    /** 迁移起始版本。 */
    val fromVersion: Int = 0,

    /** 迁移目标版本。 */
    val toVersion: Int = 0,

    /** 迁移步骤描述。 */
    val steps: List<String> = emptyList(),
) {
    /** 人类可读摘要。 */
    fun summaryLine(): String = when {
        !compatible -> "无法导入：$reason"
        // The step count comes from steps.size, independent of the versions: v2 to v4 with one
        // step reads as one step.
        needsMigration -> "可导入（需要先迁移 v$fromVersion → v$toVersion，共 ${steps.size} 步）"
        else -> "可直接导入"
    }
}
