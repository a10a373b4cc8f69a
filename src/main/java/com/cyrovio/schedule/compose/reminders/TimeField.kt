package com.cyrovio.schedule.compose.reminders

/** Which time field a time picker is editing. */
private enum class TimeField { START, END }
