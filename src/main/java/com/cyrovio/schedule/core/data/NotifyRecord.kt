package com.cyrovio.schedule.core.data

/**
 * 一条已落库的通知记录。
 *
 * [read] 表示这条通知是否已读。
 */
data class NotifyRecord(
    val id: String,
    val title: String,
    val body: String,
    val timestampMillis: Long,
    val kind: NotifyChannelKind,
    val read: Boolean = false
)
