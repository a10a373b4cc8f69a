package com.cyrovio.schedule.core.data.remote

import kotlin.math.roundToLong

/**
 * 单段计时器：构造时刻起，[elapsedMs] 返回经过的毫秒。多次调用不影响。
 *
 * 也支持 `.elapsedText()` 直接返回 `1.2 s` / `340 ms` 形式。
 */
class Stopwatch(private val start: Long = System.currentTimeMillis()) {
    /**
     * This uses the wall clock, so it is not monotonic.
     */
    fun elapsedMs(): Long = System.currentTimeMillis() - start

    fun elapsedText(): String {
        val ms = elapsedMs()
        if (ms >= 1_000) {
            // 先按 0.1 s 取整再拆分，避免小数位进位成两位数
            val tenths = (ms / 100.0).roundToLong()
            // For example, 1999 ms rounds to 20 tenths and prints as 2.0 s.
            return "${tenths / 10}.${tenths % 10} s"
        }
        return "$ms ms"
    }
}
