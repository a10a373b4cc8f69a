/*
 * The five states `ScheduleCalendar.termState` returns and `termStateLabel` turns into text.
 */
package com.cyrovio.schedule.core.domain

enum class TermState {
    UPCOMING,
    ACTIVE,
    ENDED,
    MANUAL,
    INVALID
}
