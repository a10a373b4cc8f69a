package com.cyrovio.schedule.core.data.backup

import com.cyrovio.schedule.core.data.importing.ImportJson

/**
 * The backup manifest: aggregates the provided entries into a self-describing
 * metadata record.
 *
 * Only the entries actually packaged appear in the manifest, and the entry count
 * and total bytes are derived from those same entries.
 */
data class BackupManifest(
    val format: String = "AHUTBK",
    val version: Int = 2,
    val createdAt: Long,
    val createdAtIso: String,
    val appId: String,
    val appVersion: String,
    val deviceLabel: String,
    val schemaVersion: Int,
    val entries: List<BackupEntry>,
    val secretsRedacted: Boolean,
    val secretsRedactedCount: Int,
) {
    /** Number of entries actually packaged (content-derived). */
    val entryCount: Int get() = entries.size

    /** Total uncompressed bytes across entries (content-derived). */
    val totalBytes: Long get() = entries.sumOf { it.bytes }

    /**
     * linkedMapOf keeps insertion order, so the keys come out in this order, with entries last.
     * entryCount and totalBytes are read at this point, so they always match the entries list
     * being written.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "format" to format,
        "version" to version,
        // Machine millis.
        "createdAt" to createdAt,
        // Display ISO-8601.
        "createdAtIso" to createdAtIso,
        "appId" to appId,
        "appVersion" to appVersion,
        "deviceLabel" to deviceLabel,
        // The schema version the backup captured.
        "schemaVersion" to schemaVersion,
        "entryCount" to entryCount,
        "totalBytes" to totalBytes,
        "secretsRedacted" to secretsRedacted,
        "secretsRedactedCount" to secretsRedactedCount,
        "entries" to entries.map { it.toMap() },
    )

    fun toJson(): String = ImportJson.write(toMap())

    /**
     * create never overrides format or version, so they keep their defaults. Validation runs
     * through also on the finished manifest, after the derived counts can be read, and the same
     * instance is returned.
     */
    companion object {
        /**
         * Builds a manifest from the packaged entries + requester-supplied meta.
         * `entryCount`/`totalBytes` derive solely from [entries].
         */
        fun create(
            meta: BackupMeta,
            entries: List<BackupEntry>,
            secretsRedacted: Boolean,
            secretsRedactedCount: Int,
        ): BackupManifest =
            BackupManifest(
                createdAt = meta.createdAt,
                createdAtIso = BackupFormat.isoOf(meta.createdAt),
                appId = meta.appId,
                appVersion = meta.appVersion,
                deviceLabel = meta.deviceLabel,
                schemaVersion = meta.schemaVersion,
                entries = entries,
                secretsRedacted = secretsRedacted,
                secretsRedactedCount = secretsRedactedCount,
            ).also { BackupFormat.validate(it) }
    }
}
