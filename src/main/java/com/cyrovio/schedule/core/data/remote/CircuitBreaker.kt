/*
 * Blocks calls after repeated failures. failureThreshold consecutive failures open the circuit for
 * openDurationMs. After that it turns half-open and admits requests until halfOpenSuccessesToClose
 * successes close it or one failure reopens it. Callers check allowRequest, then record the
 * outcome, passing times from one clock.
 */
package com.cyrovio.schedule.core.data.remote

class CircuitBreaker(
    val failureThreshold: Int = 5,
    val openDurationMs: Long = 30_000L,
    val halfOpenSuccessesToClose: Int = 2,
) {
    private var consecutiveFailures = 0
    /**
     * Zero means closed; otherwise this is the instant the open period ends, after which state
     * reads as half-open.
     */
    private var openUntil = 0L
    private var halfOpenSuccesses = 0
    private var totalFailures = 0
    private var totalSuccesses = 0
    private var lastError = ""

    fun state(now: Long): CircuitState {
        if (openUntil == 0L) return CircuitState.Closed
        return if (now < openUntil) CircuitState.Open else CircuitState.HalfOpen
    }

    fun allowRequest(now: Long): Boolean = when (state(now)) {
        CircuitState.Closed -> true
        CircuitState.Open -> false
        CircuitState.HalfOpen -> true
    }

    fun retryAfterMs(now: Long): Long = if (state(now) == CircuitState.Open) maxOf(0L, openUntil - now) else 0L

    fun recordSuccess(now: Long) {
        totalSuccesses += 1
        consecutiveFailures = 0
        lastError = ""
        when (state(now)) {
            // A success while open neither closes nor shortens the open window.
            CircuitState.Closed, CircuitState.Open -> { }
            CircuitState.HalfOpen -> {
                halfOpenSuccesses += 1
                if (halfOpenSuccesses >= halfOpenSuccessesToClose) {
                    openUntil = 0L
                    halfOpenSuccesses = 0
                }
            }
        }
    }

    fun recordFailure(now: Long, error: String = "") {
        totalFailures += 1
        consecutiveFailures += 1
        if (error.isNotBlank()) lastError = error
        if (state(now) == CircuitState.HalfOpen) {
            openUntil = now + openDurationMs
            halfOpenSuccesses = 0
            return
        }
        // With the defaults, the fifth consecutive failure at now 1000 opens the circuit until
        // 31000; further failures while open push that end later.
        if (consecutiveFailures >= failureThreshold) {
            openUntil = now + openDurationMs
            halfOpenSuccesses = 0
        }
    }

    /**
     * Clears the circuit and the current streak but keeps the lifetime totals.
     */
    fun reset() {
        consecutiveFailures = 0
        openUntil = 0L
        halfOpenSuccesses = 0
        lastError = ""
    }

    /**
     * Reads the system clock for the state, unlike the other methods, which take now from the
     * caller.
     */
    fun snapshot(): CircuitSnapshot = CircuitSnapshot(
        state(System.currentTimeMillis()),
        consecutiveFailures,
        totalFailures,
        totalSuccesses,
        openUntil,
        lastError,
    )
}
