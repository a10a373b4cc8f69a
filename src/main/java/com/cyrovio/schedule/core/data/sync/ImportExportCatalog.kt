/*
 * Keeps an in-memory list of import/export artifacts in registration order, plus a
 * fingerprint-to-id map, so registering an artifact with a known fingerprint replaces the older
 * one. check grades an entry against currentSchemaVersion and, for older versions, asks the
 * migrator for a plan. importable and stats reuse that grading for every entry. Expiry comes from
 * each entry's isExpired(now), and pruneExpired keeps the map in step with the list.
 */
package com.cyrovio.schedule.core.data.sync

import java.security.NoSuchAlgorithmException

/**
 * 导入/导出仓：登记所有产物，查重、判兼容、计算统计。
 *
 * 指纹由调用方给，通常是 payload 的哈希；同指纹的条目只保留最新登记的一份。
 * 每次 [check] 拿条目的 [CatalogEntry.schemaVersion] 和当前版本比对定性。
 */
class ImportExportCatalog(
    /** 当前软件的 schema 版本——和它对不齐的文件就是「待迁移」那一类。 */
    private val currentSchemaVersion: Int,
    /** 迁移计划来源。不传时版本不一致的条目一律判为不兼容。 */
    private val migrator: SchemaMigrator? = null,
) {
    /**
     * Kept in registration order; all() reverses it so the latest registration comes first.
     */
    private val entries = mutableListOf<CatalogEntry>()
    /**
     * Only non-empty fingerprints are ever indexed, so entries with an empty fingerprint never
     * replace or match one another.
     */
    private val fingerprintIndex = mutableMapOf<String, String>()  // fingerprint -> id

    // ── 登记与查重 ─────────────────────────────────────────────────────────────

    /**
     * 登记一份产物。同指纹已登记时**覆盖旧条目**（以新覆旧）。
     *
     * 要在已有同指纹条目时保留旧条目，用 [registerIfNew]。
     */
    fun register(entry: CatalogEntry): CatalogEntry {
        // 先把同指纹的旧条目撤掉，以新覆旧。
        val previousId = fingerprintIndex[entry.fingerprint]
        // Removes the older entry that shares this fingerprint before appending, so at most one
        // entry per indexed fingerprint is reachable through the map.
        if (previousId != null) {
            entries.removeAll { it.id == previousId }
        }
        entries += entry
        if (entry.fingerprint.isNotEmpty()) fingerprintIndex[entry.fingerprint] = entry.id
        return entry
    }

    /** 查重登记——已有同指纹则返回旧条目且不登记新的。 */
    fun registerIfNew(entry: CatalogEntry): Pair<CatalogEntry, Boolean> {
        val dup = findByFingerprint(entry.fingerprint)
        // A match with the same id is not treated as a duplicate and falls through to register,
        // which replaces it; the Boolean is true only when a different, older entry is returned
        // instead.
        if (dup != null && dup.id != entry.id) return dup to true
        return register(entry) to false
    }

    fun findByFingerprint(fingerprint: String): CatalogEntry? {
        if (fingerprint.isEmpty()) return null
        val id = fingerprintIndex[fingerprint] ?: return null
        return entries.find { it.id == id }
    }

    fun all(): List<CatalogEntry> = entries.reversed()

    fun byKind(kind: ArtifactKind): List<CatalogEntry> = all().filter { it.kind == kind }

    fun get(id: String): CatalogEntry? = entries.find { it.id == id }

    fun remove(id: String): Boolean = entries.removeAll { it.id == id }

    val size: Int get() = entries.size

    // ── 导入前兼容性判定 ───────────────────────────────────────────────────────

    /**
     * 给这份产物定性——能不能直接导、要不要先迁移、为什么。
     *
     * 纯读，不改条目。
     */
    fun check(entry: CatalogEntry): CompatibilityVerdict {
        if (!entry.kind.importable) {
            return CompatibilityVerdict(
                compatible = false,
                reason = "${entry.kind.label}不支持导入",
            )
        }
        // The checks run in a fixed order: kind, then newer-than-current, then equal, and only
        // older versions reach the migrator. Example: with current v3, a v5 file is rejected and
        // the user is told to upgrade, a v3 file imports directly, and a v1 file needs a reachable
        // plan from 1 to 3.
        if (entry.schemaVersion > currentSchemaVersion) {
            return CompatibilityVerdict(
                compatible = false,
                reason = "文件来自更新版本的数据（v${entry.schemaVersion} > v${currentSchemaVersion}），请先升级应用",
                fromVersion = entry.schemaVersion,
                toVersion = currentSchemaVersion,
            )
        }
        if (entry.schemaVersion == currentSchemaVersion) {
            return CompatibilityVerdict(
                compatible = true,
                reason = "版本一致",
                needsMigration = false,
                fromVersion = entry.schemaVersion,
                toVersion = currentSchemaVersion,
            )
        }
        // Copied to a local so the nullable property can take a safe call; without a migrator the
        // plan is null and the entry is judged incompatible.
        val migrator = migrator
        val plan = migrator?.plan(entry.schemaVersion, currentSchemaVersion)
        if (plan == null) {
            return CompatibilityVerdict(
                compatible = false,
                reason = "缺少从 v${entry.schemaVersion} 到 v$currentSchemaVersion 的迁移步骤",
                fromVersion = entry.schemaVersion,
                toVersion = currentSchemaVersion,
            )
        }
        // A plan can exist yet be unreachable; its own reason is shown when present, otherwise a
        // generic gap message.
        if (!plan.reachable) {
            return CompatibilityVerdict(
                compatible = false,
                reason = plan.reason ?: "版本断层，无法迁移",
                fromVersion = entry.schemaVersion,
                toVersion = currentSchemaVersion,
            )
        }
        // Still compatible, but needsMigration is true and the plan's step labels are passed on
        // for display.
        return CompatibilityVerdict(
            compatible = true,
            reason = "需要先迁移",
            needsMigration = true,
            fromVersion = entry.schemaVersion,
            toVersion = currentSchemaVersion,
            steps = plan.stepLabels,
        )
    }

    /** 可导入的产物：未过期且兼容（含需先迁移的）。 */
    fun importable(now: Long): List<CatalogEntry> =
        all().filter { !it.isExpired(now) && check(it).compatible }

    /**
     * 清理过期产物，不分类型。返回被清掉的条目。
     *
     * 判定过期用 [CatalogEntry.isExpired]。
     */
    fun pruneExpired(now: Long): List<CatalogEntry> {
        // Collected first, so entries is not modified while it is being filtered.
        val pruned = entries.filter { it.isExpired(now) }
        pruned.forEach { e ->
            entries.removeAll { it.id == e.id }
            // Clears the index only while it still points at this entry, so a mapping to some
            // other id is left alone.
            if (e.fingerprint.isNotEmpty() && fingerprintIndex[e.fingerprint] == e.id) {
                fingerprintIndex.remove(e.fingerprint)
            }
        }
        return pruned
    }

    // ── 统计 ───────────────────────────────────────────────────────────────────

    fun stats(now: Long): CatalogStats {
        val byKind = mutableMapOf<ArtifactKind, Int>()
        var duplicates = 0
        var expired = 0
        var incompatible = 0
        var totalSize = 0L
        val fingerprints = mutableSetOf<String>()
        // check runs once for every entry, so any migrator planning repeats here. duplicates goes
        // up by one for each entry whose fingerprint string was already seen earlier in this pass.
        entries.forEach { e ->
            byKind[e.kind] = (byKind[e.kind] ?: 0) + 1
            totalSize += e.sizeBytes
            if (e.isExpired(now)) expired++
            if (!check(e).compatible) incompatible++
            if (!fingerprints.add(e.fingerprint)) duplicates++
        }
        return CatalogStats(
            total = entries.size,
            duplicates = duplicates,
            expired = expired,
            incompatible = incompatible,
            totalBytes = totalSize,
            byKind = byKind,
        )
    }

    companion object {
        /**
         * 指纹——同一份 payload（+ schema 版本）得到同一个指纹，用于查重。
         */
        @Throws(NoSuchAlgorithmException::class)
        fun fingerprintOf(payload: String): String = sha256Hex(payload)

        /**
         * Hashes the payload first, then hashes the version joined to that digest by '#', so the
         * same payload under v1 and v2 yields different fingerprints.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun fingerprintOf(payload: String, schemaVersion: Int): String =
            sha256Hex("$schemaVersion#${sha256Hex(payload)}")
    }
}
