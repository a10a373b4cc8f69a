/*
 * Lists the filter choices for sync history, each with a fixed display label.
 */
package com.cyrovio.schedule.compose.sync

enum class SyncHistoryScope(val label: String) {
    All("全部"),
    Failed("失败"),
    Retryable("可重试"),
    Upload("上传"),
    Download("下载"),
}
