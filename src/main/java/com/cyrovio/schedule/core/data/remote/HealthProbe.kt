package com.cyrovio.schedule.core.data.remote

/** 一次探测结果（探测端点可用性）。 */
data class HealthProbe(
    val endpointId: String,
    val ok: Boolean,
    val status: Int = 0,
    val latencyMs: Long = 0,
    val error: String = "",
    val at: Long = System.currentTimeMillis(),
)
