/*
 * One device's display data; omitted fields default to an empty model, zero timestamps and pending
 * count, not current, and Trusted.
 */
package com.cyrovio.schedule.compose.sync

data class SyncDeviceUi(
    val deviceId: String,
    val name: String,
    val model: String = "",
    val lastSeenAt: Long = 0L,
    val lastSyncedAt: Long = 0L,
    val pendingCount: Int = 0,
    val isCurrent: Boolean = false,
    val trust: SyncDeviceTrust = SyncDeviceTrust.Trusted
)
