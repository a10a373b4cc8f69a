package com.cyrovio.schedule.core.domain.insight

/** How the user was recorded in one of their courses on one occasion. */
enum class AttendanceStatus(val label: String) {
    /**
     * A new status needs a branch in the streak loop and a count in AttendanceCounts.
     */
    PRESENT("出勤"),
    ABSENT("旷课"),
    LATE("迟到"),
    LEAVE("请假"),
    ONLINE("线上"),
    ;
}
