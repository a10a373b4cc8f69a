/*
 * Lists how reminders behave inside a do-not-disturb window, each mode keyed by a stored string.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 免打扰时段内的处理策略。
 */
enum class NotificationDndMode(val key: String, val label: String) {
    IGNORE("ignore", "照常提醒"),
    SUPPRESS("suppress", "静默丢弃"),
    DEFER("defer", "推迟到勿扰结束"),
    CRITICAL_ONLY("critical_only", "只放行关键通知");

    companion object {
        /**
         * Unknown or null keys fall back to DEFER.
         */
        fun fromKey(key: String?): NotificationDndMode =
            entries.firstOrNull { it.key == key } ?: DEFER
    }
}
