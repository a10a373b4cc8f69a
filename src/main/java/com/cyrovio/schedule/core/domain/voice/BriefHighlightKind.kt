/*
 * Enumerates the highlight categories; each carries a Chinese display label read through label.
 */
package com.cyrovio.schedule.core.domain.voice

/** 亮点类型分层。 */
enum class BriefHighlightKind(val label: String) {
    OngoingClass("正在上课"),
    NextClass("下一门课"),
    Exam("考试"),
    OverdueTask("逾期作业"),
    DueToday("今天截止"),
    LongGap("长空档"),
    ShortTransfer("赶课"),
    LongDay("满课"),
    NoClass("没课"),
    TomorrowPreview("明日预告")
}
