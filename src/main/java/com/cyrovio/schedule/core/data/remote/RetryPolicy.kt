/*
 * Computes exponential backoff delays with seed-driven jitter and decides whether a failed request
 * gets another try, without depending on any HTTP client. backoffFor and shouldRetry read the
 * fields as they stand, so values are clamped into range only on the copy returned by
 * normalized().
 */
package com.cyrovio.schedule.core.data.remote

/**
 * 重试策略：指数退避 + 抖动（jitter）。
 *
 * 与具体 HTTP 库解耦——只描述“该等多久、该重试几次、遇到哪些错误该重试”。
 *
 * 字段语义：
 * - [maxAttempts]：总共尝试次数（含首次）。1 表示不重试。
 * - [initialBackoffMs]：第一次退避的等待时长。
 * - [backoffMultiplier]：每多一次重试乘上这个比例（指数）。
 * - [maxBackoffMs]：单次等待时长上限。
 * - [jitterRatio]：在退避基础上加减 ±jitterRatio 的偏移。
 * - [retryableStatuses]：哪些 HTTP 状态码算“可重试的临时错误”。
 * - [retryOnTransportError]：传输层异常是否重试。
 */
data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialBackoffMs: Long = 400,
    val backoffMultiplier: Double = 2.0,
    val maxBackoffMs: Long = 8_000,
    val jitterRatio: Double = 0.2,
    val retryableStatuses: Set<Int> = setOf(408, 425, 429, 500, 502, 503, 504),
    val retryOnTransportError: Boolean = true,
) {
    /** 把无效/越界的字段拉回安全范围。 */
    fun normalized(): RetryPolicy = copy(
        maxAttempts = maxAttempts.coerceIn(1, 10),
        initialBackoffMs = initialBackoffMs.coerceAtLeast(0),
        backoffMultiplier = backoffMultiplier.coerceIn(1.0, 10.0),
        maxBackoffMs = maxBackoffMs.coerceAtLeast(0),
        jitterRatio = jitterRatio.coerceIn(0.0, 1.0),
    )

    /**
     * 第 [attempt] 次重试前的等待时长（attempt 从 1 开始；小于 1 时返回 0）。
     *
     * 抖动偏移完全由 [jitterSeed] 决定，相同输入得到相同结果。
     */
    fun backoffFor(attempt: Int, jitterSeed: Long = 0L): Long {
        if (attempt < 1) return 0L
        // With the defaults, attempt 3 gives 400 × 2² = 1600 ms, and attempt 6 gives 12800, which
        // the next line caps to 8000.
        val base = initialBackoffMs * Math.pow(backoffMultiplier, (attempt - 1).toDouble())
        val capped = minOf(base, maxBackoffMs.toDouble())
        if (jitterRatio <= 0.0) return capped.toLong()
        // 用传入种子计算 ±jitter 偏移；不依赖全局 Random。
        val rawOffset = (jitterSeed % 1000).toDouble() / 1000.0 * 2.0 - 1.0
        // Seed 0 gives offset −1, so 1600 becomes 1600 − 0.2 × 1600 = 1280, while seed 500 gives
        // offset 0 and leaves 1600 unchanged.
        val jittered = capped + jitterRatio * capped * rawOffset
        // Clamping stops jitter from pushing an already capped delay above maxBackoffMs.
        return jittered.coerceIn(0.0, maxBackoffMs.toDouble()).toLong()
    }

    /** 当前 attempt 之后是否还值得再试一次。`status` 是上一次的 HTTP 码或 0。 */
    fun shouldRetry(attempt: Int, status: Int, transportError: Boolean): Boolean {
        // attempt includes the first try, so with maxAttempts 3 the third attempt is the last.
        if (attempt >= maxAttempts) return false
        return when {
            // When a transport error is reported, status is ignored and only retryOnTransportError
            // decides.
            transportError -> retryOnTransportError
            else -> status in retryableStatuses
        }
    }
}
