/*
 * Combines global notification limits with a map of rules keyed by kind, and by default that map
 * has a rule for every NotificationKind. rule() falls back to a default rule when a kind has no
 * entry. normalized() clamps the global values and normalizes each stored rule.
 */
package com.cyrovio.schedule.core.data.platform

import com.cyrovio.schedule.core.domain.reminder.QuietHours

data class NotificationPolicy(
    val quietHours: QuietHours = QuietHours.disabled(),
    val dndMode: NotificationDndMode = NotificationDndMode.DEFER,
    val globalCooldownMinutes: Int = 0,
    val maxPerHour: Int = 12,
    val mergeEnabled: Boolean = true,
    val defaultDeferMinutes: Int = 30,
    val summaryTemplate: String = "%1\$d 条%2\$s",
    val rules: Map<NotificationKind, NotificationKindRule> = defaultRules()
) {
    /**
     * The fallback is built only from the kind's defaults, so it has a null groupKey, unlike the
     * grouped entries from defaultRules().
     */
    fun rule(kind: NotificationKind): NotificationKindRule {
        return rules[kind] ?: NotificationKindRule(kind)
    }

    /**
     * maxPerHour is clamped to 1..120 and defaultDeferMinutes to 1..1440, so neither can become
     * zero; for example maxPerHour 0 becomes 1.
     */
    fun normalized(): NotificationPolicy {
        return copy(
            globalCooldownMinutes = globalCooldownMinutes.coerceIn(0, 24 * 60),
            maxPerHour = maxPerHour.coerceIn(1, 120),
            defaultDeferMinutes = defaultDeferMinutes.coerceIn(1, 24 * 60),
            rules = rules.mapValues { (_, rule) -> rule.normalized() }
        )
    }

    companion object {
        fun defaultRules(): Map<NotificationKind, NotificationKindRule> {
            return NotificationKind.entries.associateWith { kind ->
                NotificationKindRule(
                    kind = kind,
                    tier = kind.defaultTier,
                    leadMinutes = kind.defaultLeadMinutes,
                    groupKey = when (kind) {
                        // Class start and end reminders share the "class" group key, and kinds not
                        // listed get null.
                        NotificationKind.CLASS_REMINDER, NotificationKind.CLASS_END -> "class"
                        NotificationKind.EXAM -> "exam"
                        NotificationKind.HOMEWORK -> "homework"
                        NotificationKind.CUSTOM_EVENT -> "event"
                        else -> null
                    }
                )
            }
        }
    }
}
