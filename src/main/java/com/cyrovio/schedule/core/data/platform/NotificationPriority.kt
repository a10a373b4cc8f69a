/*
 * Priority levels, each with a storage key, label and numeric rank; fromKey maps null or unknown
 * keys to DEFAULT.
 */
package com.cyrovio.schedule.core.data.platform

/** 通知优先级。 */
enum class NotificationPriority(val key: String, val label: String, val rank: Int) {
    HIGH("high", "高", 3),
    DEFAULT("default", "普通", 2),
    LOW("low", "低", 1),
    MIN("min", "最低", 0);

    companion object {
        fun fromKey(key: String?): NotificationPriority = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
