/*
 * Lists each run state with a display label and a terminal flag; SyncStateMachine gives terminal
 * states no outgoing transitions and sets finishedAt on entering one.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 一次同步运行的状态。
 *
 * 状态机合法迁移集中定义于 [SyncStateMachine]；非法迁移由 [SyncStateMachine.transition] 直接拒绝。
 */
enum class SyncRunStatus(val label: String, val terminal: Boolean) {
    Pending("待开始", terminal = false),
    Running("进行中", terminal = false),
    Retrying("等待重试", terminal = false),
    Succeeded("成功", terminal = true),
    PartiallySucceeded("部分成功", terminal = true),
    Failed("失败", terminal = true),
    Cancelled("已取消", terminal = true),
    Skipped("已跳过", terminal = true),
}
