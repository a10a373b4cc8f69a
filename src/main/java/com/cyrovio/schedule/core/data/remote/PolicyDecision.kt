package com.cyrovio.schedule.core.data.remote

/** [ApiClientPolicy] 的裁决：放行、拒绝（可带建议等待毫秒）或退避后重试。 */
sealed class PolicyDecision {
    data class Proceed(val attempt: Int) : PolicyDecision()
    data class Reject(val reason: String, val retryAfterMs: Long = 0L) : PolicyDecision()
    data class Retry(val nextAttempt: Int, val backoffMs: Long, val reason: String = "") : PolicyDecision()
}
