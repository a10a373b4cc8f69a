/*
 * Three device trust levels, each carrying a fixed display label string.
 */
package com.cyrovio.schedule.compose.sync

enum class SyncDeviceTrust(val label: String) {
    Trusted("已信任"),
    Pending("待确认"),
    Blocked("已屏蔽")
}
