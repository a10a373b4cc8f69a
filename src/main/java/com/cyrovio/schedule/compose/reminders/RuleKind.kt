package com.cyrovio.schedule.compose.reminders

import com.cyrovio.schedule.core.domain.reminder.ReminderRule

/** A reminder's kind, derived from the rule id prefix. */
internal enum class RuleKind(val key: String) {
    COURSE("course"), EXAM("exam"), EVENT("event");

    companion object {
        fun of(rule: ReminderRule): RuleKind? = when {
            // The colon is part of each prefix, so "coursework:1" is not COURSE; unmatched ids
            // yield null.
            rule.id.startsWith("course:") -> COURSE
            rule.id.startsWith("exam:") -> EXAM
            rule.id.startsWith("event:") -> EVENT
            else -> null // unknown kind
        }
    }
}
