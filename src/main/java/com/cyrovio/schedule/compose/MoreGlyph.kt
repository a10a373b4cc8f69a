/*
 * Names the icons used by menu entries, so callers pick a glyph and read its icon property instead
 * of referencing DsIcon directly.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.compose.uikit.DsIcon

// 每个入口的图标。
internal enum class MoreGlyph(val icon: DsIcon) {
    /**
     * Some glyph names differ from their icon: Book uses DsIcon.BookOpen, BookMark uses
     * DsIcon.Book, and CalendarPlain uses DsIcon.Calendar.
     */
    Person(DsIcon.UserCircle), Book(DsIcon.BookOpen), BookMark(DsIcon.Book), Bell(DsIcon.Bell), BellRing(DsIcon.BellRing),
    Calendar(DsIcon.CalendarDays), CalendarPlain(DsIcon.Calendar), CalendarPlus(DsIcon.CalendarPlus), Clock(DsIcon.Clock),
    Gear(DsIcon.Settings), Chat(DsIcon.MessageSquare), Refresh(DsIcon.RefreshCw), Heart(DsIcon.Heart), Share(DsIcon.Share2),
    Code(DsIcon.CodeXml), MapPin(DsIcon.MapPin), Activity(DsIcon.Activity), Clipboard(DsIcon.ClipboardList),
    ClipboardCheck(DsIcon.ClipboardCheck), GraduationCap(DsIcon.GraduationCap), Terminal(DsIcon.Terminal),
    Wallet(DsIcon.Wallet), Image(DsIcon.Image), ImagePlus(DsIcon.ImagePlus),
    EyeOff(DsIcon.EyeOff), Sun(DsIcon.Sun), Info(DsIcon.Info), LayoutList(DsIcon.LayoutList),
    Menu(DsIcon.Menu), Zap(DsIcon.Zap), History(DsIcon.History), School(DsIcon.School),
    Palette(DsIcon.Palette), List(DsIcon.List),
}
