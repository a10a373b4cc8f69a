package com.cyrovio.schedule.compose.reminders

/** Which date field a date picker is editing. */
private enum class DateField { ANCHOR, UNTIL, SEMESTER }
