package com.cyrovio.schedule.compose.reminders

/** Which integer field is being edited. */
private enum class NumberField { COUNT, TOTAL_WEEKS }
