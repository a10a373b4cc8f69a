/*
 * Lists five endpoint health levels, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.remote

enum class EndpointHealth(val label: String) {
    Unknown("未探测"),
    Healthy("正常"),
    Degraded("不稳定"),
    Unhealthy("不可用"),
    Disabled("已禁用"),
}
