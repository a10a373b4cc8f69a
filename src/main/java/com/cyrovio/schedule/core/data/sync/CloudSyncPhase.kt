/*
 * Phases the controller moves through; busy decides whether beginPhase resets progress.
 */
package com.cyrovio.schedule.core.data.sync

/** 云端同步当前阶段；busy 表示该阶段正在执行同步。 */
enum class CloudSyncPhase(val label: String, val busy: Boolean) {
    Idle("空闲", false),
    Preparing("准备中", true),
    Connecting("连接中", true),
    Authenticating("正在登录", true),
    Uploading("上传中", true),
    Downloading("下载中", true),
    Reconciling("正在对账", true),
    /**
     * The controller sets this phase from goOffline, and the next three from fail.
     */
    Offline("网络不可用", false),
    WaitingRetry("等待重试", false),
    QuotaExceeded("云端空间不足", false),
    Failed("同步失败", false)
}
