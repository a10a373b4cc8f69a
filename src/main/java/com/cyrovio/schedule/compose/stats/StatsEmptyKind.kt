/*
 * Five empty-state kinds: Courses, Attendance, Grades, Load and Distribution.
 */
package com.cyrovio.schedule.compose.stats

enum class StatsEmptyKind {
    Courses,
    Attendance,
    Grades,
    Load,
    Distribution,
}
