/*
 * Defines the spoken-reminder events, each pairing a display label and description with a default
 * lead in minutes; five of the eight entries use a lead of zero.
 */
package com.cyrovio.schedule.core.domain.voice

/** A spoken-reminder event. */
enum class AnnounceTrigger(
    val label: String,
    val defaultLeadMinutes: Int,
    val description: String,
) {
    DailyBrief("每日简报", defaultLeadMinutes = 0, description = "每天第一节课前播报当天安排"),
    BeforeClass("课前提醒", defaultLeadMinutes = 10, description = "距离上课还有 N 分钟时提醒"),
    ClassStart("上课提醒", defaultLeadMinutes = 0, description = "上课时间点提醒地点"),
    AfterClass("下课提醒", defaultLeadMinutes = 0, description = "下课后提醒下一门课"),
    /**
     * At 120 minutes, or two hours, AssignmentDue has the largest default lead of all eight
     * triggers.
     */
    AssignmentDue("作业截止", defaultLeadMinutes = 120, description = "作业截止前 N 分钟提醒"),
    ExamReminder("考试提醒", defaultLeadMinutes = 30, description = "考试前 N 分钟提醒证件与座位"),
    DayEndSummary("晚间总结", defaultLeadMinutes = 0, description = "晚上回顾今天完成与明天安排"),
    ScreenChange("页面切换", defaultLeadMinutes = 0, description = "进入新页面时朗读页面标题"),
}
