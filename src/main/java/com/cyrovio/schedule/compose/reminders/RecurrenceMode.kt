/*
 * Defines the quick recurrence modes; each pairs a Chinese label with a one-line Chinese
 * description.
 */
package com.cyrovio.schedule.compose.reminders

/** Recurrence quick modes. */
internal enum class RecurrenceMode(val label: String, val description: String) {
    NONE("不重复", "只触发一次"),
    DAILY("每天", "每天按同一时刻提醒"),
    WEEKLY("每周", "按选中的星期重复"),
    MONTHLY("每月", "每月同一天重复，缺日取月末"),
    PARITY("学期单双周", "按教学周的单双周重复"),
}
