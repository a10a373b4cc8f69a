package com.cyrovio.schedule.core.data.backup

/**
 * Preference and file snapshot for backup.
 */
data class BackupSnapshot(
    val preferences: Map<String, String> = emptyMap(),
    val files: Map<String, ByteArray> = emptyMap(),
)
