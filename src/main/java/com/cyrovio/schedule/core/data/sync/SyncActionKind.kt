/*
 * What a planned action does to a record, with a display label.
 */
package com.cyrovio.schedule.core.data.sync

/** 动作类型 */
enum class SyncActionKind(val label: String) {
    Upsert("新增/更新"),
    Delete("删除"),
    Skip("无需变更"),
    Conflict("待解决冲突"),
}
