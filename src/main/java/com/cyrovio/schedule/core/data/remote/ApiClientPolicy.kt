/*
 * Keeps one circuit breaker and one counter record per endpoint id, each created lazily on first
 * use, and turns attempt outcomes into Proceed, Retry or Reject decisions. A caller calls
 * beforeAttempt before each attempt, then onSuccess or onFailure with the result. A Retry carries
 * the next attempt number and a backoff that the caller waits out before calling beforeAttempt
 * again. snapshot and summary read the counters and breaker states.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.ConcurrentHashMap

/**
 * 统一的"API请求策略内核"——把重试 / 熔断 / 并发这些横切关注点收敛到一处。
 *
 * 纯计算决策器：它只回答"这一轮该不该发、发完算成功还是失败、
 * 该不该重试/退避多久"，**不持有网络**、不 sleep。
 */
class ApiClientPolicy(
    val retry: RetryPolicy = RetryPolicy(),
    val timeout: TimeoutPolicy = TimeoutPolicy(),
    val concurrency: ConcurrencyPolicy = ConcurrencyPolicy(),
    val breakerFactory: (String) -> CircuitBreaker = { CircuitBreaker() },
) {
    // With Kotlin's getOrPut on a concurrent map, breakerFactory may run twice in a race, but only
    // one breaker per id is kept.
    private val breakers = ConcurrentHashMap<String, CircuitBreaker>()
    // Each record is mutated only inside synchronized on the record itself.
    private val stats = ConcurrentHashMap<String, MutableCallStat>()

    fun breakerOf(endpointId: String): CircuitBreaker =
        breakers.getOrPut(endpointId) { breakerFactory(endpointId) }

    /** 发起一次尝试前的准入检查：未熔断且未超并发即放行；否则拒绝。 */
    fun beforeAttempt(endpointId: String, attempt: Int, now: Long): PolicyDecision {
        val breaker = breakerOf(endpointId)
        if (!breaker.allowRequest(now)) {
            return PolicyDecision.Reject("端点已熔断（连续失败过多）", breaker.retryAfterMs(now))
        }
        // The breaker is checked first. The attempts counter only rises when both checks pass, so
        // rejected attempts are never counted.
        if (concurrency.saturated()) {
            return PolicyDecision.Reject("并发已达上限 ${concurrency.maxConcurrent}")
        }
        statOf(endpointId).let { synchronized(it) { it.attempts++ } }
        return PolicyDecision.Proceed(attempt = attempt)
    }

    /** 一次尝试得到成功结果：复位熔断、计入成功。 */
    fun onSuccess(endpointId: String, now: Long, latencyMs: Long = 0L) {
        breakerOf(endpointId).recordSuccess(now)
        statOf(endpointId).also { synchronized(it) { it.successes++; it.totalLatencyMs += latencyMs } }
    }

    /**
     * 一次尝试得到失败结果：先计入熔断与统计，再由重试策略裁决，
     * 返回 [PolicyDecision.Retry]（含退避毫秒）或 [PolicyDecision.Reject]。
     */
    fun onFailure(
        endpointId: String,
        attempt: Int,
        status: Int,
        now: Long,
        transportError: Boolean = status < 0,
        latencyMs: Long = 0L,
        error: String = "",
    ): PolicyDecision {
        val breaker = breakerOf(endpointId)
        // The failure is recorded before the breaker check below, so the failure that trips the
        // breaker yields Reject instead of a retry.
        breaker.recordFailure(now, error)
        statOf(endpointId).also { synchronized(it) { it.failures++; it.totalLatencyMs += latencyMs } }

        // 刚记入失败后已熔断 → 不再重试
        if (!breaker.allowRequest(now)) {
            return PolicyDecision.Reject("端点已熔断：$error", breaker.retryAfterMs(now))
        }
        if (!retry.shouldRetry(attempt, status, transportError)) {
            return PolicyDecision.Reject(
                if (transportError) "传输失败且已达重试上限" else "HTTP $status 不可重试",
            )
        }
        statOf(endpointId).let { synchronized(it) { it.retries++ } }
        // Backoff is keyed to the failed attempt, not the next one; attempt 1 failing gives
        // Retry(nextAttempt = 2, backoffMs = backoffFor(1)).
        return PolicyDecision.Retry(nextAttempt = attempt + 1, backoffMs = retry.backoffFor(attempt), reason = if (transportError) "传输错误" else "HTTP $status")
    }

    /** 手动复位某端点熔断。 */
    fun resetBreaker(endpointId: String) {
        breakerOf(endpointId).reset()
    }

    // Counters are read without taking the record lock. The list is sorted by endpoint id.
    fun snapshot(): List<EndpointCallStat> = stats.map { (id, m) ->
        EndpointCallStat(id, m.attempts, m.successes, m.failures, m.retries, m.totalLatencyMs, breakerOf(id).snapshot())
    }.sortedBy { it.endpointId }

    /** 总览：attempts / successes / failures / retries / openCircuits。 */
    fun summary(): Map<String, Int> {
        var a = 0; var s = 0; var f = 0; var r = 0
        stats.values.forEach { a += it.attempts; s += it.successes; f += it.failures; r += it.retries }
        // Any state other than Closed counts as open, judged against the wall clock rather than a
        // caller-supplied time.
        val open = if (breakers.isEmpty()) 0 else breakers.count {
            it.value.state(System.currentTimeMillis()) != CircuitState.Closed
        }
        return mapOf("attempts" to a, "successes" to s, "failures" to f, "retries" to r, "openCircuits" to open)
    }

    private fun statOf(id: String) = stats.getOrPut(id) { MutableCallStat() }

    // The fields are plain vars, so they stay consistent only because every update above locks the
    // instance.
    private class MutableCallStat {
        var attempts = 0
        var successes = 0
        var failures = 0
        var retries = 0
        var totalLatencyMs = 0L
    }
}
