/*
 * Four reminder channels, each with a display label, a one-character glyph and a description; the
 * history stores the constant name.
 */
package com.cyrovio.schedule.core.data

/** 提醒渠道类别。 */
enum class NotifyChannelKind(val label: String, val glyph: String, val description: String) {
    COURSE("课程提醒", "课", "上课前按设置的提前量提醒"),
    EXAM("考试提醒", "考", "考试开始前提醒"),
    EVENT("自定义日程", "程", "自建日程的定时提醒"),
    DAILY("每日提醒", "日", "每天固定时间的日常提醒")
}
