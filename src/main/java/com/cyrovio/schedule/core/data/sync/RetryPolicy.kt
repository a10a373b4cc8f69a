/*
 * Computes capped exponential backoff delays with seed-based jitter, and canRetry checks an
 * attempt number against maxAttempts.
 */
package com.cyrovio.schedule.core.data.sync

/** 同步请求重试策略：指数退避（含上限）+ 确定性抖动。 */
data class RetryPolicy(
    val maxAttempts: Int = 5,
    val baseDelayMillis: Long = 1_000,
    val factor: Double = 2.0,
    val maxDelayMillis: Long = 60_000,
    val jitterRatio: Double = 0.2          // ±20% 抖动；≤0 则无抖动
) {
    /**
     * 第 attempt 次（从 1 起）的延迟；attempt ≤ 0 时为 0。
     * @param seed 抖动种子，相同种子与次数得到相同抖动。
     */
    fun delayFor(attempt: Int, seed: String = ""): Long {
        if (attempt <= 0) return 0
        var exp = baseDelayMillis.toDouble()
        // Delay grows as base times factor^(attempt-1), so with the defaults attempt 3 gives 4000
        // ms before jitter.
        repeat(attempt - 1) { exp *= factor }
        var delay = exp.coerceAtMost(maxDelayMillis.toDouble())
        if (jitterRatio > 0) {
            // 确定性伪随机 [-1,1)
            val u = stableUnit(seed, attempt)
            delay *= 1.0 + (u * 2 - 1) * jitterRatio
            // Jitter is applied after the cap, so the result is clamped again, and a 60000 ms
            // delay with +20% stays 60000.
            return delay.toLong().coerceIn(0, maxDelayMillis)
        }
        return delay.toLong()
    }

    fun canRetry(attempt: Int): Boolean = attempt < maxAttempts

    private fun stableUnit(seed: String, attempt: Int): Double {
        val s = "$seed#$attempt"
        val h = s.fold(17L) { acc, c -> acc * 31 + c.code }
        // Masking the sign bit keeps the modulo non-negative even when the hash overflows, so u
        // falls in [0,1).
        val m = (h and 0x7fffffffffffffffL) % 100_000
        return m / 100_000.0
    }
}
