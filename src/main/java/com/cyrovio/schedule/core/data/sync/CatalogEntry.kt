/*
 * Holds metadata for one catalog record; only kind and expiresAt affect behaviour here.
 */
package com.cyrovio.schedule.core.data.sync

/** 目录中的一条同步产物。 */
data class CatalogEntry(
    val id: String,
    val kind: ArtifactKind,
    val title: String,
    val createdAt: Long,
    val sizeBytes: Long = 0,
    val schemaVersion: Int = 0,
    val fingerprint: String = "",
    val deviceId: String = "",
    val expiresAt: Long? = null,
    val note: String = ""
) {
    /**
     * A null expiresAt never expires; expiry is inclusive, so expiresAt 100 at now 100 is expired.
     */
    fun isExpired(now: Long): Boolean = expiresAt != null && expiresAt <= now

    /** 产物文件使用的后缀。 */
    fun fileSuffix(): String = kind.extension
}
