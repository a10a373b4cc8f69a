package com.cyrovio.schedule.core.domain.reminder

/**
 * 一条待下发的闹钟（纯描述）。
 *
 * [triggerAtMillis] 绝对触发时刻，[dedupeKey] 用于去重。标题/正文/跳转在此预渲染。
 */
data class PlannedAlert(
    val triggerAtMillis: Long,
    val dedupeKey: String,
    val title: String,
    val body: String,
    val targetRoute: String,
    /** 声音/震动两个开关，默认均开启。 */
    val sound: Boolean = true,
    val vibration: Boolean = true,
)
