/*
 * Defines four permission risk tiers, each pairing a lowercase key with a display label.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 权限风险档位。
 */
enum class PermissionRisk(val key: String, val label: String) {
    NORMAL("normal", "普通"),
    NOTIFICATION("notification", "通知"),
    SPECIAL("special", "特殊"),
    SENSITIVE("sensitive", "敏感"),
}
