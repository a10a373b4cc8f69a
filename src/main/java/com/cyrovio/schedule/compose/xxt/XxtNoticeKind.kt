/*
 * Notice categories with a Chinese display label and glyph; System and General share the Notice
 * glyph.
 */
package com.cyrovio.schedule.compose.xxt

internal enum class XxtNoticeKind(
    val label: String,
    val glyph: XxtGlyph,
) {
    Work("作业", XxtGlyph.Works),
    Exam("考试", XxtGlyph.Exams),
    Sign("签到", XxtGlyph.Sign),
    Course("课程", XxtGlyph.Book),
    System("系统", XxtGlyph.Notice),
    General("通知", XxtGlyph.Notice),
}
