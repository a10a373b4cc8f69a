package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 全局动效时长档位。
 *
 * 档位映射：
 *  - [Instant]    0ms
 *  - [Fast]       120ms
 *  - [Quick]      180ms
 *  - [Standard]   240ms
 *  - [Slow]       320ms
 *  - [Deliberate] 420ms
 */
enum class MotionDuration(val millis: Int) {
    Instant(0),
    Fast(120),
    Quick(180),
    Standard(240),
    Slow(320),
    Deliberate(420);

    /** 在系统时长缩放 [scale]（限制在 0..5）下得到最终毫秒数。0 始终返回 0。 */
    fun scaled(scale: Float): Int {
        // Clamping keeps a negative or huge scale from giving a negative or oversized duration,
        // e.g. Standard at 1.5 gives 360ms.
        val safeScale = scale.coerceIn(0f, 5f)
        return (millis * safeScale).roundToInt().coerceAtLeast(0)
    }

    /** 是否严格长于给定档位。 */
    fun longerThan(other: MotionDuration): Boolean = millis > other.millis

    companion object {
        /** 按毫秒反查最接近的档位。供动效规则审计使用。 */
        fun ofMillis(millis: Int): MotionDuration {
            if (millis <= 0) return Instant
            // Ties go to the earlier entry: 150ms is 30 from both Fast and Quick, so it maps to
            // Fast.
            return entries.minByOrNull { abs(it.millis - millis) } ?: Instant
        }
    }
}
