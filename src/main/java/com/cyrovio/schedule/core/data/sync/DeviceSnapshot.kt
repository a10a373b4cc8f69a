package com.cyrovio.schedule.core.data.sync

data class DeviceSnapshot(
    val deviceId: String,
    val displayName: String,
    val schemaVersion: Int,
    val appVersion: String = "",
    val capturedAt: Long = 0L,
    val records: List<SyncRecord> = emptyList(),
) {
    val size: Int get() = records.size
    /**
     * Built once at construction. With duplicate ids the last record wins, so this can hold fewer
     * entries than size.
     */
    val byId: Map<String, SyncRecord> = records.associateBy { it.id }

    // Hash over the canonical text of all records, sorted by id so list order does not matter.
    fun fingerprint(): String =
        sha256Hex(records.sortedBy { it.id }.joinToString("\n") { canonicalRecordText(it) })
}
