package com.cyrovio.schedule.core.data.platform

/** Status of a platform capability; [blocked] marks the statuses that keep it from working. */
enum class CapabilityStatus(val key: String, val label: String) {
    AVAILABLE("available", "可用"),
    UNSUPPORTED("unsupported", "系统不支持"),
    DISABLED("disabled", "已关闭"),
    BLOCKED("blocked", "缺少权限"),
    UNKNOWN("unknown", "未知");

    /**
     * AVAILABLE and UNKNOWN are not treated as blocked.
     */
    val blocked: Boolean get() = this == UNSUPPORTED || this == DISABLED || this == BLOCKED
}
