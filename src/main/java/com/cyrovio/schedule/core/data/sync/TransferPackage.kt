/*
 * Holds an offline transfer package together with helpers that judge it against a clock the caller
 * supplies. Expiry, remaining time and the readable label all treat a non-positive expiresAt as
 * never expiring, and remainingLabel is built on remainingMillis. fingerprint uses the stored
 * checksum and hashes the payload only when that checksum is blank.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 一个完整的离线传输包。可编码为单一 payload 字符串（见 [TransferCodec]）。
 * 传输包自带作用范围、过期时间、目标设备提示与校验和。
 */
data class TransferPackage(
    val id: String,
    val schemaVersion: Int,
    val scope: TransferScope,
    val sourceDeviceId: String,
    val sourceDeviceName: String,
    /** 目标设备标识，空串表示不限定目标设备。 */
    val targetDeviceHint: String = "",
    val createdAt: Long = 0L,
    /** 过期时间戳；0 或负数表示长期有效。 */
    val expiresAt: Long = 0L,
    /** 载荷的结构化记录列表。 */
    val records: List<SyncRecord> = emptyList(),
    /** 编码后的 payload。 */
    val payload: String = "",
    /** payload 的 SHA-256。可为空。 */
    val checksum: String = "",
    /** payload 的 CRC-32。 */
    val crc: String = "",
    val note: String = "",
) {
    fun isExpired(now: Long): Boolean = expiresAt > 0L && now >= expiresAt

    fun remainingMillis(now: Long): Long {
        if (expiresAt <= 0) return Long.MAX_VALUE
        // Clamped at zero, so a deadline already passed yields 0 rather than a negative value, and
        // remainingLabel then shows it as expired.
        return (expiresAt - now).coerceAtLeast(0L)
    }

    /** 剩余时间的可读文本：长期有效 / 已过期 / 天 / 小时 / 分钟 / 秒。 */
    fun remainingLabel(now: Long): String {
        val ms = remainingMillis(now)
        if (ms == Long.MAX_VALUE) return "长期有效"
        val sec = ms / 1000L
        val min = sec / 60L
        val hour = min / 60L
        val day = hour / 24L
        return when {
            ms <= 0 -> "已过期"
            // For example, 90,061,000 ms gives 90061 s, 1501 min, 25 h and 1 day, which produces
            // "1 天 1 小时".
            day >= 1 -> "${day} 天 ${hour % 24} 小时"
            hour >= 1 -> "${hour} 小时 ${min % 60} 分"
            min >= 1 -> "${min} 分钟"
            else -> "${sec} 秒"
        }
    }

    fun matchesTarget(deviceId: String): Boolean =
        targetDeviceHint.isBlank() || targetDeviceHint == deviceId

    fun fingerprint(): String = checksum.ifBlank { sha256Hex(payload) }
}
