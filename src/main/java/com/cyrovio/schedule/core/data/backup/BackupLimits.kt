/*
 * Sets the size caps for backup manifests and payloads; construction rejects any limit that is not
 * positive, and DEFAULT holds the default values.
 */
package com.cyrovio.schedule.core.data.backup

/**
 * 清单与载荷的**尺寸天花板**。
 *
 * 默认：单文件 8 MiB、全程 64 MiB、512 条目、清单 1 MiB。所有限额都必须为正数。
 */
data class BackupLimits(
    /** 单个条目允许的最大字节数。 */
    val maxEntryBytes: Long = 8L * 1024 * 1024,
    /** 全部载荷的总字节预算。 */
    val maxTotalBytes: Long = 64L * 1024 * 1024,
    /** 允许的最大条目数。 */
    val maxEntries: Int = 512,
    /** 清单自身的尺寸天花板。 */
    val maxManifestBytes: Long = 1024L * 1024,
) {
    init {
        // require throws IllegalArgumentException, so for example maxEntries = 0 fails when the
        // object is created.
        require(maxEntryBytes > 0 && maxTotalBytes > 0 && maxEntries > 0 && maxManifestBytes > 0) {
            "备份限额必须为正数"
        }
    }

    companion object {
        val DEFAULT = BackupLimits()
    }
}
