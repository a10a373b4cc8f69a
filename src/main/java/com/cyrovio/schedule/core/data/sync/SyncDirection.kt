package com.cyrovio.schedule.core.data.sync

/** 同步方向 */
enum class SyncDirection(val label: String) {
    /** 本地 -> 远端 */
    Upload("上传"),

    /** 远端 -> 本地 */
    Download("下载"),

    /** 双向 */
    Bidirectional("双向同步"),

    /** 设备间传输 */
    DeviceTransfer("设备传输"),

    Import("导入"),

    Export("导出"),
}
