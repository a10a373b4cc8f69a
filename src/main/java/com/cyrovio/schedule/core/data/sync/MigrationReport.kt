/*
 * Holds the immutable result of one migration run and derives the rest from its fields: success is
 * true only for Applied, RolledBack and Skipped, so DryRun is not a success; touchedRows and
 * destructiveStepCount fold over the step reports; durationMillis is clamped at zero, so startedAt
 * 500 with finishedAt left at 0 gives 0, not -500.
 */
package com.cyrovio.schedule.core.data.sync

import kotlin.ranges.coerceAtLeast

/**
 * 一次迁移执行的完整报告。
 */
data class MigrationReport(
    /** 本次迁移的唯一 id。 */
    val id: String,
    val fromVersion: Int,
    val toVersion: Int,
    val outcome: MigrationOutcome,
    val steps: List<MigrationStepReport> = emptyList(),
    val tableDiffs: List<TableDiff> = emptyList(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
    /** 可回退点；null 表示该次迁移不可回退。*/
    val rollbackPoint: RollbackPoint? = null,
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L,
) {
    /** 是否整体成功（成功应用 / 成功回退 / 无需迁移）。 */
    val success: Boolean get() = outcome == MigrationOutcome.Applied ||
        outcome == MigrationOutcome.RolledBack ||
        outcome == MigrationOutcome.Skipped

    /** 是否可以用本次产出的回退点做回退。 */
    val canRollback: Boolean get() = rollbackPoint != null

    /** 总耗时（毫秒）。 */
    val durationMillis: Long get() = (finishedAt - startedAt).coerceAtLeast(0)

    /** 总共触及的行数（各步求和）。 */
    val touchedRows: Int get() = steps.sumOf { it.touchedRows }

    /** 破坏性步骤的数量。 */
    val destructiveStepCount: Int get() = steps.count { it.destructive }

    /** 一句话摘要。 */
    fun summaryLine(): String = when (outcome) {
        // Step counts come from the recorded step reports, so an empty list prints 0 steps.
        MigrationOutcome.Applied ->
            "已从 v$fromVersion 迁移到 v$toVersion（${steps.size} 步）"
        MigrationOutcome.DryRun ->
            "试运行：v$fromVersion → v$toVersion 将走 ${steps.size} 步"
        MigrationOutcome.RolledBack ->
            "已回退到 v$toVersion（${steps.size} 步）"
        // Shows only the first error, falling back to a fixed destructive-change text when errors
        // is empty.
        MigrationOutcome.Blocked ->
            "迁移被拦下：${errors.firstOrNull() ?: "存在破坏性变更"}"
        MigrationOutcome.Failed ->
            "迁移失败：${errors.firstOrNull() ?: "未知原因"}"
        MigrationOutcome.Skipped ->
            "无需迁移（v$fromVersion 已是目标版本）"
    }
}
