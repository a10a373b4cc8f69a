/*
 * Holds a task's due data and derives two views from it: whether it is due today, and a display
 * string picked by a fixed precedence.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 待办任务的简报视图模型。
 *
 * 字段说明：
 * - [dueMinuteOfDay]：有值表示「今日 HH:mm 截止」（当日分钟数）；为 null 表示没有今日的截止时间。
 * - [dueLabel]：人可读的到期文本，用于展示与今日到期判别。
 * - [overdue]：是否已逾期。
 * - [priority]：优先级分数。
 */
data class BriefTask(
    val id: String,
    val title: String,
    val courseName: String = "",
    val dueMinuteOfDay: Int? = null,
    val dueLabel: String = "",
    val overdue: Boolean = false,
    val priority: Int = 0,
) {
    /** 是否为今日到期：有今日截止时间，或到期文本含「今天」。 */
    val isDueToday: Boolean
        get() = dueMinuteOfDay != null || dueLabel.contains("今天")

    /** 展示用到期文案：逾期时附原定时间，今日给时分，否则回落到 [dueLabel]，都没有时提示未设置。 */
    val displayDue: String
        get() = when {
            // Overdue takes priority over every other field; with dueLabel "周五" this yields
            // "已逾期，原定 周五".
            overdue -> "已逾期" + if (dueLabel.isBlank()) "" else "，原定 $dueLabel"
            // Reached only when the task is not overdue, so an overdue task with a minute set
            // never shows this time.
            dueMinuteOfDay != null -> "今天 ${formatMinute(dueMinuteOfDay)}"
            // A whitespace-only label falls through to the unset message.
            dueLabel.isNotBlank() -> dueLabel
            else -> "未设置截止时间"
        }
}
