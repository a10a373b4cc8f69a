/*
 * Quota arithmetic that returns new copies instead of mutating.
 */
package com.cyrovio.schedule.core.data.sync

/** 用户在云端可见的存储配额。limitBytes 不大于 0 时视为不限额。 */
data class CloudQuota(
    val usedBytes: Long = 0L,
    val limitBytes: Long = 0L,
    val reservedBytes: Long = 0L
) {
    /**
     * Reserved bytes count against the limit, e.g. limit 100, used 70, reserved 20 leaves 10,
     * floored at zero.
     */
    fun remainingBytes(): Long = if (limitBytes <= 0L) Long.MAX_VALUE else (limitBytes - usedBytes - reservedBytes).coerceAtLeast(0L)
    /**
     * Ignores reservedBytes, unlike remainingBytes.
     */
    fun utilization(): Float = if (limitBytes <= 0L) 0f else (usedBytes.toDouble() / limitBytes).coerceIn(0.0, 1.0).toFloat()
    fun canFit(bytes: Long): Boolean = limitBytes <= 0L || bytes <= remainingBytes()
    /**
     * Raises used bytes only, without checking the limit.
     */
    fun consuming(bytes: Long): CloudQuota = copy(usedBytes = usedBytes + bytes)
    fun nearLimit(ratio: Float = 0.9f): Boolean = limitBytes > 0L && utilization() >= ratio
}
