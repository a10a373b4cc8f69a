/*
 * Attendance levels, ordered from most to least frequent, each carrying only a display label.
 */
package com.cyrovio.schedule.core.data.social

/** 课堂出勤频率。 */
enum class AttendanceFrequency(val label: String) {
    ALWAYS("几乎全勤"),
    OFTEN("经常到课"),
    SOMETIMES("偶尔到课"),
    RARELY("很少到课"),
}
