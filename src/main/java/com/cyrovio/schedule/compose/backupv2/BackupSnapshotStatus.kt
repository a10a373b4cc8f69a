/*
 * Snapshot states, each paired with its shown label and badge style.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.compose.uikit.DsBadgeKind

enum class BackupSnapshotStatus(val label: String, val badgeKind: DsBadgeKind) {
    VERIFIED("完整", DsBadgeKind.Success),
    CORRUPT("损坏", DsBadgeKind.Error),
    UNKNOWN("未知", DsBadgeKind.Neutral),
}
