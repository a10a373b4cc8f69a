/*
 * Maps each icon name used on the Xxt pages to its DsIcon through the enum's icon property.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.compose.uikit.DsIcon

/** 学习通页面用到的图标及其对应的 [DsIcon]。 */
private enum class XxtGlyph(val icon: DsIcon) {
    Works(DsIcon.FileText),
    Exams(DsIcon.GraduationCap),
    Courses(DsIcon.BookOpen),
    Sign(DsIcon.ClipboardCheck),
    Friends(DsIcon.UserPlus),
    Brush(DsIcon.Zap),
    Inbox(DsIcon.Inbox),
    Bell(DsIcon.Bell),
}
