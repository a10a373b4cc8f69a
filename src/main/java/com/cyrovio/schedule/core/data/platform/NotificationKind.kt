/*
 * Enumerates notification event types; each pairs a stored key and display label with a default
 * channel tier and a default lead time in minutes.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 通知事件类型。每种类型拥有自己的默认渠道层级和默认提前量。
 */
enum class NotificationKind(
    val key: String,
    val label: String,
    val defaultTier: NotificationChannelTier,
    val defaultLeadMinutes: Int,
) {
    /**
     * Defaults to ten minutes ahead on the HIGH tier.
     */
    CLASS_REMINDER(
        key = "class_reminder",
        label = "上课提醒",
        defaultTier = NotificationChannelTier.HIGH,
        defaultLeadMinutes = 10,
    ),
    CLASS_END(
        key = "class_end",
        label = "下课提醒",
        defaultTier = NotificationChannelTier.DEFAULT,
        defaultLeadMinutes = 0,
    ),
    /**
     * 24 * 60 gives 1440 minutes, so exam reminders default to one day ahead on the CRITICAL tier.
     */
    EXAM(
        key = "exam",
        label = "考试提醒",
        defaultTier = NotificationChannelTier.CRITICAL,
        defaultLeadMinutes = 24 * 60,
    ),
    HOMEWORK(
        key = "homework",
        label = "作业截止",
        defaultTier = NotificationChannelTier.DEFAULT,
        defaultLeadMinutes = 24 * 60,
    ),
    CUSTOM_EVENT(
        key = "custom_event",
        label = "自定义日程",
        defaultTier = NotificationChannelTier.DEFAULT,
        defaultLeadMinutes = 15,
    ),
    /**
     * This kind, SYNC and BACKUP default to the LOW tier with zero lead.
     */
    DND_AUTOMATION(
        key = "dnd_automation",
        label = "免打扰联动",
        defaultTier = NotificationChannelTier.LOW,
        defaultLeadMinutes = 0,
    ),
    SYNC(
        key = "sync",
        label = "同步状态",
        defaultTier = NotificationChannelTier.LOW,
        defaultLeadMinutes = 0,
    ),
    BACKUP(
        key = "backup",
        label = "备份结果",
        defaultTier = NotificationChannelTier.LOW,
        defaultLeadMinutes = 0,
    );

    companion object {
        /**
         * Returns null for an unknown or null key rather than a default, so callers must handle
         * that case.
         */
        fun fromKey(key: String?): NotificationKind? = entries.firstOrNull { it.key == key }
    }
}
