package com.cyrovio.schedule.core.data.platform

/**
 * 决策输出：
 * - DELIVER: 立即投递
 * - DEFER: 推迟
 * - SUPPRESS: 丢弃
 * - MERGE: 与其他事件合并推送
 */
enum class NotificationAction(val key: String, val label: String) {
    /**
     * key is the lowercase identifier; label is separate display text.
     */
    DELIVER("deliver", "发送"),
    DEFER("defer", "推迟"),
    SUPPRESS("suppress", "丢弃"),
    MERGE("merge", "合并"),
}
