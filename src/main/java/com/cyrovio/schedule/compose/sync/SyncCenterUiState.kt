/*
 * Holds one immutable snapshot of the sync screen: loading and error status, sync phase and
 * progress, pending and conflict counts, quota usage, device and version info, and the online,
 * auto-sync and Wi-Fi-only flags. The defaults describe an idle, empty state, and quotaRatio is
 * its only derived value.
 */
package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.CloudSyncPhase

data class SyncCenterUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val phase: CloudSyncPhase = CloudSyncPhase.Idle,
    val progress: Float = 0f,
    val lastSyncedAt: Long = 0L,
    val pendingCount: Int = 0,
    val pendingBytes: Long = 0L,
    val conflictCount: Int = 0,
    val knownDeviceCount: Int = 0,
    val historyCount: Int = 0,
    val quotaUsedBytes: Long = 0L,
    val quotaLimitBytes: Long = 0L,
    val deviceName: String = "",
    val schemaVersion: Int = 0,
    val appVersion: String = "",
    val online: Boolean = true,
    val autoSync: Boolean = false,
    val wifiOnly: Boolean = true,
    val syncing: Boolean = false,
) {
    /**
     * Used bytes divided by the limit, clamped to 0..1, so 750 of 1000 gives 0.75, 1500 of 1000
     * gives 1, and a zero or negative limit gives 0 instead of dividing.
     */
    val quotaRatio: Float
        get() = if (quotaLimitBytes <= 0L) 0f else (quotaUsedBytes.toDouble() / quotaLimitBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
}
