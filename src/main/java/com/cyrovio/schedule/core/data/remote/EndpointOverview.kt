/*
 * Combines an endpoint's descriptor, health state and health record into display text for its
 * health and its success percentage.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * Overview of one endpoint: its descriptor, health and health record.
 */
data class EndpointOverview(
    val descriptor: EndpointDescriptor,
    val health: EndpointHealth,
    val record: EndpointHealthRecord,
) {
    val healthText: String
        get() = when (health) {
            EndpointHealth.Healthy -> "正常"
            EndpointHealth.Degraded -> "不稳定（失败 ${record.consecutiveFailures} 次）"
            EndpointHealth.Unhealthy -> "不可用：${record.lastError}"
            // A blank disabled reason falls back to a fixed label.
            EndpointHealth.Disabled -> descriptor.disabledReason.ifBlank { "已禁用" }
            EndpointHealth.Unknown -> "未探测"
        }

    /**
     * toInt truncates rather than rounds, so 0.9876 becomes 98.76 and shows as 98%.
     */
    val successRateText: String
        get() = "${(record.successRate * 100).toInt()}%"
}
