package com.cyrovio.schedule.core.data.remote

data class EndpointCallStat(
    val endpointId: String,
    val attempts: Int,
    val successes: Int,
    val failures: Int,
    val retries: Int,
    val totalLatencyMs: Long,
    val circuit: CircuitSnapshot,
) {
    /**
     * Rounds to four decimals: 2 successes in 3 attempts gives 6666.67, then 6667, then 0.6667.
     * Zero attempts gives 0.0.
     */
    val successRate: Double
        get() = if (attempts == 0) 0.0 else (successes * 10_000.0 / attempts).let { Math.round(it) / 10_000.0 }
    /**
     * Integer division drops the remainder: 1000 ms over 3 attempts gives 333.
     */
    val averageLatencyMs: Long get() = if (attempts == 0) 0 else totalLatencyMs / attempts
}
