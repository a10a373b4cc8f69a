package com.cyrovio.schedule.compose.reminders

import com.cyrovio.schedule.core.domain.reminder.QuietPolicy
import com.cyrovio.schedule.core.domain.reminder.Recurrence

/**
 * Settings of one reminder rule.
 */
internal data class RuleSetting(
    val id: String,
    val enabled: Boolean,
    val offsets: List<Int>,
    val sound: Boolean,
    val vibration: Boolean,
    val quietPolicy: QuietPolicy,
    val recurrence: Recurrence?,
)
