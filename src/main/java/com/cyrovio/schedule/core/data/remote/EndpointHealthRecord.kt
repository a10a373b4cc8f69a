package com.cyrovio.schedule.core.data.remote

/**
 * Health record for one endpoint.
 */
data class EndpointHealthRecord(
    val endpointId: String,
    val health: EndpointHealth = EndpointHealth.Unknown,
    val consecutiveFailures: Int = 0,
    val totalRequests: Long = 0,
    val totalSuccesses: Long = 0,
    val lastProbe: HealthProbe? = null,
    val lastError: String = "",
    val disabledUntil: Long = 0,
) {
    /** Share of successful requests, rounded to four decimal places; 0.0 when nothing was requested. */
    val successRate: Double
        get() = if (totalRequests == 0L) 0.0 else
            Math.round(totalSuccesses * 10000.0 / totalRequests) / 10000.0
}
