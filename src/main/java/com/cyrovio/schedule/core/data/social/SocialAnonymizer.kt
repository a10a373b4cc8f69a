/*
 * Stateless masking helpers turn identities, student IDs, names and contact details into masked
 * display text, build aliases from a deterministic hash of viewer, target and scope, and turn
 * last-active times into coarse relative labels.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 社交域统一脱敏器。
 */
object SocialAnonymizer {

    /**
     * The same viewer, target and scope always give the same alias, and changing any one of them
     * changes the hash input, so one person can appear under different aliases to different
     * viewers.
     */
    fun alias(viewerId: String, targetId: String, scope: String, prefix: String = "匿名同学"): String {
        val seed = "$viewerId|$targetId|$scope"
        return "$prefix·${stableCode(seed)}"
    }

    // FNV-1a 64 位哈希，取 36 进制后 4 位
    fun stableCode(seed: String): String {
        var hash = -3750763034362895579L
        for (ch in seed) {
            hash = hash xor ch.code.toLong()
            hash *= 0x100000001b3L
        }
        // ushr 1 clears the sign bit, so toString(36) never emits a minus sign; padding to 5 and
        // then taking the last 4 always yields exactly four characters.
        val value = (hash ushr 1).toString(36).uppercase()
        return value.padStart(5, '0').takeLast(4)
    }

    fun maskStudentId(studentId: String): String {
        val raw = studentId.trim()
        if (raw.isEmpty()) return ""
        // IDs of four characters or fewer are fully starred, and longer ones keep two characters
        // at each end, e.g. "20231234" becomes "20****34".
        if (raw.length <= 4) return "*".repeat(raw.length)
        val head = raw.take(2)
        val tail = raw.takeLast(2)
        return head + "*".repeat((raw.length - 4).coerceAtLeast(1)) + tail
    }

    /**
     * Only the trimmed length matters here, because the name's characters never reach the output.
     */
    fun maskName(name: String): String {
        val raw = name.trim()
        if (raw.isEmpty()) return "匿名同学"
        if (raw.length == 1) return "同学"
        return "某同学"
    }

    fun maskPhone(value: String): String {
        val digits = value.filter { it.isDigit() }
        // Only digits count: "138-1234-5678" gives "138****5678", 7 to 10 digits keep three
        // leading and two trailing digits, and "12345" gives "1****".
        return when {
            digits.length >= 11 -> digits.take(3) + "****" + digits.takeLast(4)
            digits.length >= 7 -> digits.take(3) + "***" + digits.takeLast(2)
            digits.isEmpty() -> "***"
            else -> "${digits.first()}" + "*".repeat((digits.length - 1).coerceAtLeast(1))
        }
    }

    fun maskEmail(value: String): String {
        val at = value.indexOf('@')
        // Rejects a missing '@' (index -1) and an '@' at index 0, because neither leaves a first
        // character to show.
        if (at <= 0) return "***"
        return "${value.first()}***" + value.substring(at)
    }

    fun maskContact(kind: ContactKind, value: String): String {
        val raw = value.trim()
        if (raw.isEmpty()) return "***"
        return when (kind) {
            ContactKind.PHONE -> maskPhone(raw)
            ContactKind.EMAIL -> maskEmail(raw)
            ContactKind.WECHAT -> "${raw.first()}***" + raw.takeLast(1)
            ContactKind.QQ -> "${raw.first()}***" + raw.takeLast(1)
            ContactKind.DORM -> "**" + raw.takeLast(2)
        }
    }

    /**
     * Integer division floors each unit, e.g. 150 minutes gives 2 hours and 10 days gives 1 week;
     * a lastActiveAt later than now gives a negative count, which lands in the first branch.
     */
    fun activeText(lastActiveAt: LocalDateTime?, now: LocalDateTime, enabled: Boolean = true): String {
        if (!enabled) return "状态已隐藏"
        if (lastActiveAt == null) return "暂未上线"
        val minutes = ChronoUnit.MINUTES.between(lastActiveAt, now)
        return when {
            minutes < 1 -> "刚刚活跃"
            minutes < 60 -> "$minutes 分钟前活跃"
            minutes < 60 * 24 -> "${minutes / 60} 小时前活跃"
            minutes < 60 * 24 * 7 -> "${minutes / (60 * 24)} 天前活跃"
            minutes < 60 * 24 * 30 -> "${minutes / (60 * 24 * 7)} 周前活跃"
            else -> "30 天前活跃"
        }
    }
}
