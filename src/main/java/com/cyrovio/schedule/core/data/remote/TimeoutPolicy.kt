/*
 * Holds separate connect, read and whole-call timeouts in milliseconds. The effective getters turn
 * negative values into 0, and excessive() compares the clamped call timeout against a two-minute
 * limit.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * 连接超时策略：连接、读取与整次调用分别设置。
 */
data class TimeoutPolicy(
    val connectMs: Long = 15_000,
    val readMs: Long = 15_000,
    val callMs: Long = 90_000,
) {
    fun effectiveConnect(): Long = connectMs.coerceAtLeast(0)

    fun effectiveRead(): Long = readMs.coerceAtLeast(0)

    /** 整次调用的超时上限，负值按 0 处理。 */
    fun effectiveCall(): Long = callMs.coerceAtLeast(0)

    /** 调用超时是否超过 [MAX_SANE_CALL_MS]。 */
    fun excessive(): Boolean = effectiveCall() > MAX_SANE_CALL_MS

    companion object {
        /** 超过 2 分钟的 call-timeout 视为过大。 */
        const val MAX_SANE_CALL_MS = 120_000L
    }
}
