/*
 * Accumulates step reports, table diffs, warnings and errors during a run; build copies each list,
 * so later calls on the builder leave an already built MigrationReport unchanged. The outcome is
 * chosen only at build time.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 迁移报告的构建器。
 *
 * 在执行过程中逐步累积步骤报告 / 表 diff / 警告 / 错误，最后一次性产出
 * 不可变的 [MigrationReport]。
 */
class MigrationReportBuilder(
    private val id: String,
    private val from: Int,
    private val to: Int,
    private val startedAt: Long = 0L,
) {
    private val steps = mutableListOf<MigrationStepReport>()
    private val diffs = mutableListOf<TableDiff>()
    private val warnings = mutableListOf<String>()
    private val errors = mutableListOf<String>()
    private var rollbackPoint: RollbackPoint? = null
    /**
     * Starts at startedAt, so building without finish yields a duration of 0.
     */
    private var finishedAt: Long = startedAt

    fun step(step: SchemaMigrationStep, rowsDelta: Int): MigrationReportBuilder = apply {
        steps += step.toStepReport(rowsDelta)
    }

    fun step(report: MigrationStepReport): MigrationReportBuilder = apply {
        steps += report
    }

    fun tableDiff(diff: TableDiff): MigrationReportBuilder = apply { diffs += diff }

    fun warn(message: String): MigrationReportBuilder = apply {
        // Blank messages and exact duplicates are dropped, so warning the same text twice keeps
        // one entry.
        if (message.isNotBlank() && message !in warnings) warnings += message
    }

    fun error(message: String): MigrationReportBuilder = apply {
        if (message.isNotBlank() && message !in errors) errors += message
    }

    /**
     * Null clears an earlier point, making the report non-rollbackable.
     */
    fun rollbackPoint(point: RollbackPoint?): MigrationReportBuilder = apply {
        rollbackPoint = point
    }

    /**
     * Only the last finish call's timestamp is kept.
     */
    fun finish(at: Long): MigrationReportBuilder = apply { finishedAt = at }

    /** 收尾并产出报告。outcome 由调用方裁定。 */
    fun build(outcome: MigrationOutcome): MigrationReport = MigrationReport(
        id = id,
        fromVersion = from,
        toVersion = to,
        outcome = outcome,
        steps = steps.toList(),
        tableDiffs = diffs.toList(),
        warnings = warnings.toList(),
        errors = errors.toList(),
        rollbackPoint = rollbackPoint,
        startedAt = startedAt,
        finishedAt = finishedAt,
    )
}
