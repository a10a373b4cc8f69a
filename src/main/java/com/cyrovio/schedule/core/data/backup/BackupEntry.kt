/*
 * Describes one archive entry; toMap returns its fields in a fixed key order, with kind as its
 * wire string.
 */
package com.cyrovio.schedule.core.data.backup

/** 备份内单个条目的描述。 */
data class BackupEntry(
    val path: String,
    val bytes: Long,
    val sha256: String,
    val kind: BackupEntryKind,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "path" to path,
        "bytes" to bytes,
        "sha256" to sha256,
        "kind" to kind.wire,
    )
}
