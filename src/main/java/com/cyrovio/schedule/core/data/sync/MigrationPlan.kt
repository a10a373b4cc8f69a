package com.cyrovio.schedule.core.data.sync

/**
 * 一份迁移计划：从 [fromVersion] 到 [toVersion]，中间要经过 [steps]。
 *
 * 升级 / 回退路径都用同一个结构表达，区别只在 [isRollback]。
 *
 * [destructiveSteps] 是计划本身已经圈出的、需要用户拍板的破坏性步骤。
 */
data class MigrationPlan(
    val fromVersion: Int,
    val toVersion: Int,
    val steps: List<SchemaMigrationStep> = emptyList(),
    val destructiveSteps: List<SchemaMigrationStep> = emptyList(),
    val isRollback: Boolean = false,
    val reachable: Boolean = true,
    val reason: String? = null,
    val warnings: List<String> = emptyList(),
) {
    /** 是否为空操作（可达且没有任何步骤）。 */
    val isNoop: Boolean get() = reachable && steps.isEmpty()

    /** 该计划是否需要用户显式批准才能执行。 */
    val needsDestructiveApproval: Boolean get() = destructiveSteps.isNotEmpty()

    /** 计划在路径上每一步的标签。 */
    val stepLabels: List<String> get() = steps.map { "${it.from}→${it.to} ${it.summary}" }
}
