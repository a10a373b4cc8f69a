/*
 * Maps the screen's glyph roles to design-system icons, so XxtNoticeKind and others choose icons
 * by role.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.compose.uikit.DsIcon

enum class XxtGlyph(
    val icon: DsIcon,
) {
    Works(DsIcon.FileText),
    Exams(DsIcon.GraduationCap),
    Notice(DsIcon.Bell),
    Clock(DsIcon.Clock),
    Location(DsIcon.MapPin),
    Check(DsIcon.CircleCheck),
    ChevronRight(DsIcon.ChevronRight),
    Alert(DsIcon.CircleAlert),
    Book(DsIcon.BookOpen),
    Sign(DsIcon.ClipboardCheck),
}
