package com.cyrovio.schedule.core.data.sync

/** 一次迁移执行的结局。 */
enum class MigrationOutcome {
    /** 已成功应用。 */
    Applied,

    /** 试运行。 */
    DryRun,

    /** 已回退。 */
    RolledBack,

    /** 迁移被拦下（如存在破坏性变更）。 */
    Blocked,

    /** 迁移尝试过，但失败了。 */
    Failed,

    /** 已是目标版本，无需迁移（本身不算失败）。 */
    Skipped,
}
