/*
 * Holds the planned steps, warnings and a confirmation flag, and joins the step details into one
 * line.
 */
package com.cyrovio.schedule.core.data.school

/**
 * 把一份学校档案折叠进本机数据的预演结果。
 */
data class MigrationPlan(
    val steps: List<MigrationStep>,
    val warnings: List<String>,
    /** 是否需要用户明确确认后才执行 */
    val requiresConfirmation: Boolean,
) {
    /**
     * This is true for an empty list or for steps that are all NONE.
     */
    val isEmpty: Boolean get() = steps.all { it.action == MigrationAction.NONE }

    /** 一行可读摘要。 */
    fun summary(): String = if (isEmpty) "无需迁移" else steps.joinToString("；") { it.detail }
}
