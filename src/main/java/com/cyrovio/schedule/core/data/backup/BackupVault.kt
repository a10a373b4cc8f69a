/*
 * Stores backup bytes as snapshot files through a BackupFs and manages them by name alone, with no
 * separate index. Each name joins a UTC millisecond timestamp and a 12-character content hash.
 * list reads every name from fs, keeps those parse accepts and orders them newest first. prune
 * deletes everything past the first keepNewest entries of that list. stampOf, STAMP_FORMAT and
 * NAME_PATTERN must stay in step, or saved files stop being listed or pruned.
 */
package com.cyrovio.schedule.core.data.backup

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 本地历史快照仓库（纯逻辑）。快照名带毫秒级 UTC 时间戳 + 内容哈希，按时间戳字典序
 * 即时间序；文件名自描述，无需独立索引。
 */
class BackupVault(
    private val fs: BackupFs,
    private val keepNewest: Int = DEFAULT_KEEP,
) {

    /** 最新优先；时间相同时按文件名倒序。 */
    fun list(): List<Snapshot> =
        fs.list()
            .mapNotNull { name -> parse(name) }
            .sortedWith(compareByDescending<Snapshot> { it.createdAt }.thenByDescending { it.name })

    /**
     * 保存一个快照。内容哈希取 SHA-256 前 12 位，与时间戳一起组成文件名。
     */
    fun save(bytes: ByteArray, createdAt: Long): Snapshot {
        require(createdAt > 0) { "快照创建时间必须大于 0" }
        require(bytes.isNotEmpty()) { "快照内容不能为空" }
        // parse only accepts 12 lowercase hex characters here, so a hash in any other form would
        // be saved but never listed.
        val hash = BackupFormat.sha256(bytes).take(HASH_CHARS)
        val snapshot = Snapshot(
            name = "${stampOf(createdAt)}_$hash$SUFFIX",
            createdAt = createdAt,
            hash = hash,
        )
        // The same bytes saved at the same millisecond give the same name.
        fs.write(snapshot.name, bytes)
        return snapshot
    }

    /** 删除保留窗口外的最旧快照；返回被删除文件名。 */
    fun prune(): List<String> {
        // For example, keepNewest = 0 becomes 2, and with 7 snapshots the 5 oldest are removed.
        val keep = keepNewest.coerceAtLeast(MIN_KEEP)
        val all = list()
        if (all.size <= keep) return emptyList()
        val deleted = mutableListOf<String>()
        all.drop(keep).forEach { snapshot ->
            if (fs.delete(snapshot.name)) deleted.add(snapshot.name)
        }
        return deleted
    }

    data class Snapshot(
        val name: String,
        val createdAt: Long,
        val hash: String,
    )

    companion object {
        const val SUFFIX = ".ahutbk"
        const val DEFAULT_KEEP = 5
        const val MIN_KEEP = 2

        /** 哈希截断位数（十六进制字符，约 48 bit）。 */
        const val HASH_CHARS = 12

        /**
         * Hyphens replace colons in the time. The fixed width means name order matches time order
         * for four-digit years.
         */
        private val STAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss.SSS'Z'", Locale.US)
        private val NAME_PATTERN =
            Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}-\d{2}-\d{2}\.\d{3}Z)_([0-9a-f]{12})\.ahutbk$""")

        fun stampOf(epochMillis: Long): String =
            LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC)
                .format(STAMP_FORMAT)

        /** 解析快照文件名；非快照文件（或损坏的时间戳）返回 null。 */
        fun parse(name: String): Snapshot? {
            val match = NAME_PATTERN.matchEntire(name) ?: return null
            // The regex checks only digit shapes, so a stamp such as month 13 fails here and the
            // file is ignored.
            val createdAt = try {
                LocalDateTime.parse(match.groupValues[1], STAMP_FORMAT)
                    .toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e: Exception) {
                return null
            }
            return Snapshot(name = name, createdAt = createdAt, hash = match.groupValues[2])
        }
    }
}
