package com.cyrovio.schedule.core.data.backup

/**
 * Caller-supplied manifest metadata. The schema version defaults to 2 and the
 * creation time to the current system time.
 */
data class BackupMeta(
    val appId: String,
    val appVersion: String,
    val deviceLabel: String,
    val schemaVersion: Int = 2,
    /** Epoch millis; defaults to the current system time. */
    val createdAt: Long = System.currentTimeMillis(),
)
