package com.cyrovio.schedule.compose.reminders

/**
 * Which reminder kind a rule targets.
 */
enum class ReminderTargetKind(
    val label: String,
    val glyph: String,
    val summary: String,
    /** Where the items to bind come from. */
    val source: String,
) {
    COURSE("课程提醒", "课", "按课程表在上课前提醒", "课程表"),
    EXAM("考试提醒", "考", "按考试安排在开考前提醒", "考试安排"),
    EVENT("自定义日程提醒", "程", "自建日程的定时提醒", "自定义日程"),
    /**
     * Unlike COURSE, EXAM and EVENT, DORM has no RuleKind counterpart for rule ids.
     */
    DORM("晚寝签到", "寝", "晚寝签到截止前提醒", "晚寝签到"),
}
