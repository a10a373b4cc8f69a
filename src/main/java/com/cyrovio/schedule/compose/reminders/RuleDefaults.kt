package com.cyrovio.schedule.compose.reminders

import com.cyrovio.schedule.core.domain.reminder.QuietPolicy

/**
 * Default alert settings for the rules of one kind.
 */
internal data class RuleDefaults(
    val enabled: Boolean,
    /** Offsets in minutes. */
    val offsets: List<Int>,
    val sound: Boolean,
    val vibration: Boolean,
    val quietPolicy: QuietPolicy,
)
