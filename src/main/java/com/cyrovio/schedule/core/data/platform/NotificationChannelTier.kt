/*
 * Ranks notification channels by an importance number. fromKey maps a stored key back to a tier,
 * and only importance 5 allows bypassing Do Not Disturb.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 通道级别：决定通道重要性及可否绕过系统勿扰。
 */
enum class NotificationChannelTier(
    val key: String,
    val label: String,
    /** 越大越紧急；用于通道重要性与静默策略。 */
    val importance: Int,
) {
    CRITICAL("critical", "关键（考试）", importance = 5),
    HIGH("high", "高（上课）", importance = 4),
    DEFAULT("default", "普通", importance = 3),
    LOW("low", "低（同步）", importance = 2);

    /** 是否允许绕过系统 DND（仅 CRITICAL）。 */
    val canBypassDnd: Boolean get() = importance >= 5

    companion object {
        /**
         * A null or unknown key falls back to DEFAULT instead of failing.
         */
        fun fromKey(key: String?): NotificationChannelTier =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
