/*
 * Pairs a backup manifest with payload byte arrays keyed by string and an Int archiveBytes count.
 */
package com.cyrovio.schedule.core.data.backup

data class BackupArchive(val manifest: BackupManifest, val payloads: Map<String, ByteArray>, val archiveBytes: Int)
