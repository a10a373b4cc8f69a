/*
 * Which side a planned action writes to, with a display label.
 */
package com.cyrovio.schedule.core.data.sync

/** 动作方向。 */
enum class SyncActionDirection(val label: String) {
    ToRemote("上传"),
    ToLocal("下载"),
    Both("双向写入"),
}
