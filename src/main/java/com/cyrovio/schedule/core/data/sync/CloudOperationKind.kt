/*
 * Each operation kind carries a display label and a sync direction.
 */
package com.cyrovio.schedule.core.data.sync

/** 云端同步操作的类型及其同步方向。 */
enum class CloudOperationKind(val label: String, val direction: SyncDirection) {
    Push("上传变更", SyncDirection.Upload),
    Pull("拉取变更", SyncDirection.Download),
    PushDelete("上传删除", SyncDirection.Upload),
    /**
     * Snapshot is the only kind that moves data both ways.
     */
    Snapshot("全量快照", SyncDirection.Bidirectional)
}
