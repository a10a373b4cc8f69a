/*
 * Turns a NotificationPolicy into one string of key=value segments and parses it back. encode
 * normalizes before writing, and decode falls back field by field to a default NotificationPolicy
 * and normalizes the result. A missing or unparsable field therefore yields its default instead of
 * an error.
 */
package com.cyrovio.schedule.core.data.platform

import com.cyrovio.schedule.core.domain.reminder.QuietHours

/**
 * 策略持久化编解码：整体编码为单个字符串。结构：
 *  - 用 ';' 分隔各字段段；
 *  - 规则段内以 '~' 分隔每条规则，规则内字段以 ',' 分隔。
 */
object NotificationPolicyCodec {

    fun encode(policy: NotificationPolicy): String {
        val p = policy.normalized()
        val rulesStr = p.rules.values.joinToString("~") { r ->
            listOf(
                r.kind.key,
                if (r.enabled) 1 else 0,
                r.tier.key,
                r.priority.key,
                r.leadMinutes,
                r.cooldownMinutes,
                r.escalation.key,
                if (r.vibrate) 1 else 0,
                r.groupKey ?: "",
                r.mergeWindowMinutes
            ).joinToString(",")
        }
        // Quiet hours become start-end-mask joined by '-'; for example start 1320, end 420, mask
        // 127 is written as 1320-420-127.
        val quiet = "${p.quietHours.startMinute}-${p.quietHours.endMinute}-${p.quietHours.weekdayMask}"
        return listOf(
            "dnd=${p.dndMode.key}",
            "global=${p.globalCooldownMinutes}",
            "perHour=${p.maxPerHour}",
            "merge=${if (p.mergeEnabled) 1 else 0}",
            "defer=${p.defaultDeferMinutes}",
            "summary=${p.summaryTemplate}",
            "quiet=$quiet",
            "rules=$rulesStr"
        ).joinToString(";")
    }

    fun decode(raw: String?): NotificationPolicy? {
        if (raw.isNullOrBlank()) return null
        val fields = raw.split(";").mapNotNull { part ->
            val i = part.indexOf('=')
            // Segments with no '=' or an empty key (i <= 0) are dropped. Splitting at the first
            // '=' keeps any later '=' inside the value, such as in the summary template.
            if (i <= 0) null else part.substring(0, i) to part.substring(i + 1)
        }.toMap()

        // Non-numeric parts are dropped here, so the list can be shorter than three; that case
        // falls back to the default quiet hours below.
        val quiet = fields["quiet"]?.split("-")?.mapNotNull { it.toIntOrNull() }
        val defaults = NotificationPolicy()

        // If the rules field is absent, the default rules are used. If it is present but every
        // segment is rejected, the result is an empty map, not the defaults. When a kind repeats,
        // toMap keeps its last rule.
        val rules = fields["rules"]?.split("~")?.mapNotNull { segment ->
            val v = segment.split(",")
            // A segment needs all ten fields and a known kind, or it is skipped.
            if (v.size < 10) return@mapNotNull null
            val kind = NotificationKind.fromKey(v[0]) ?: return@mapNotNull null
            kind to NotificationKindRule(
                kind = kind,
                enabled = v[1].toIntOrNull() != 0,
                tier = NotificationChannelTier.fromKey(v[2]),
                priority = NotificationPriority.fromKey(v[3]),
                leadMinutes = v[4].toIntOrNull() ?: 0,
                cooldownMinutes = v[5].toIntOrNull() ?: 0,
                escalation = NotificationEscalation.fromKey(v[6]),
                vibrate = v[7].toIntOrNull() != 0,
                groupKey = v[8].takeIf { it.isNotBlank() },
                mergeWindowMinutes = v[9].toIntOrNull() ?: 0
            )
        }?.toMap() ?: defaults.rules

        // A missing merge field also reads as enabled (null != 0).
        return NotificationPolicy(
            quietHours = quiet?.takeIf { it.size >= 3 }?.let {
                QuietHours(it[0], it[1], it[2])
            } ?: defaults.quietHours,
            dndMode = NotificationDndMode.fromKey(fields["dnd"]),
            globalCooldownMinutes = fields["global"]?.toIntOrNull() ?: defaults.globalCooldownMinutes,
            maxPerHour = fields["perHour"]?.toIntOrNull() ?: defaults.maxPerHour,
            mergeEnabled = fields["merge"]?.toIntOrNull() != 0,
            defaultDeferMinutes = fields["defer"]?.toIntOrNull() ?: defaults.defaultDeferMinutes,
            summaryTemplate = fields["summary"] ?: defaults.summaryTemplate,
            rules = rules
        ).normalized()
    }
}
