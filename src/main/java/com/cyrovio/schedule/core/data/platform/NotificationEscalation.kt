/*
 * Defines escalation levels, each with a stored key and a repeat count from 0 to 3.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 升级策略。
 */
enum class NotificationEscalation(val key: String, val label: String, val repeats: Int) {
    NONE("none", "不升级", 0),
    SINGLE("single", "单次", 1),
    DOUBLE("double", "两次", 2),
    CONTINUOUS("continuous", "持续", 3);

    companion object {
        /**
         * Unknown or null keys give SINGLE.
         */
        fun fromKey(key: String?): NotificationEscalation =
            entries.firstOrNull { it.key == key } ?: SINGLE
    }
}
