/*
 * Holds the journal snapshot of one restore and converts it to and from JSON through ImportJson.
 * toJson serializes the map from toMap, with phase written as its wire string. fromJson first
 * parses the text and pulls out each field by type. It then checks ranges, paths and phase
 * consistency, and only then builds the record. The first failure throws BackupJournalException,
 * so bad input never yields a partly filled record.
 */
package com.cyrovio.schedule.core.data.backup

import com.cyrovio.schedule.core.data.importing.ImportJson

/** 一次恢复在 journal 里的快照，全参。 */
data class BackupJournalRecord(
    val id: String,
    val startedAt: Long,
    val phase: BackupRestorePhase,
    val appliedPaths: List<String>,
    val failedPath: String?,
    val finishedAt: Long?,
) {
    /**
     * The JSON always mirrors toMap, so a field added there also appears in the written journal.
     */
    fun toJson(): String = ImportJson.write(toMap())

    /**
     * linkedMapOf keeps insertion order, so keys are written in this fixed order; null failedPath
     * and finishedAt are still present as keys with null values.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "startedAt" to startedAt,
        "phase" to phase.wire,
        "appliedPaths" to appliedPaths,
        "failedPath" to failedPath,
        "finishedAt" to finishedAt,
    )

    companion object {
        /**
         * 从 journal JSON 解析并校验其**结构 + 值域 + 阶段一致性**（不触碰任何文件）。
         *
         * 坏 JSON**显式失败**（抛 [BackupJournalException]）而不是返回 null。下列任一不满足皆 fail-closed：
         * - id 缺/空/过长（超过 200 字符）、startedAt 缺或 <=0、phase 未知；
         * - appliedPaths 缺、非 List<String>、超过 512 条或含非法/重复路径；failedPath 非 null 时必须是合法路径；
         * - finishedAt 非 null 时不得早于 startedAt；
         * - 阶段一致：仅 FAILED 才可带 failedPath；finished 阶段须有 finishedAt，非 finished 阶段不得有 finishedAt。
         */
        fun fromJson(text: String): BackupJournalRecord {
            // Any parse exception is rethrown as BackupJournalException, keeping its message or,
            // if that is null, the exception's class name.
            val obj = try {
                ImportJson.parseObject(text)
            } catch (e: Exception) {
                throw BackupJournalException(
                    "恢复日志不是完整合法的 JSON（${e.message ?: e.javaClass.simpleName}）",
                )
            }
            fun requiredString(key: String): String {
                val raw = obj[key] ?: throw BackupJournalException("恢复日志缺少字段 $key")
                return raw as? String ?: throw BackupJournalException("恢复日志字段 $key 必须是字符串")
            }

            // A number is accepted only if its Long value converts back to the same Double. For
            // example, 1.5 becomes 1, and 1.0 does not equal 1.5, so it is rejected;
            // 1700000000000.0 passes.
            fun requiredLong(key: String): Long {
                val raw = obj[key] ?: throw BackupJournalException("恢复日志缺少字段 $key")
                val n = raw as? Number ?: throw BackupJournalException("恢复日志字段 $key 必须是整数")
                return n.toLong().takeIf { it.toDouble() == n.toDouble() }
                    ?: throw BackupJournalException("恢复日志字段 $key 必须是整数")
            }

            val id = requiredString("id")
            val startedAt = requiredLong("startedAt")
            val phaseWire = requiredString("phase")
            val phase = BackupRestorePhase.fromWire(phaseWire)
                ?: throw BackupJournalException("恢复日志的 phase 未知（\"$phaseWire\"），无法判断恢复进度")
            // A missing key, a null value or a non-list value all reach the final throw; a single
            // non-string element rejects the whole journal.
            val appliedPaths = obj["appliedPaths"]
                ?.let { it as? List<*> }
                ?.map { e ->
                    (e as? String) ?: throw BackupJournalException("恢复日志 appliedPaths 里有非字符串元素")
                }
                ?: throw BackupJournalException("恢复日志缺少 appliedPaths 数组")
            // An absent key or a JSON null gives null; only a present non-string value fails.
            val failedPath = obj["failedPath"]?.let { raw ->
                raw as? String ?: throw BackupJournalException("恢复日志 failedPath 必须是字符串或 null")
            }
            val finishedAt = obj["finishedAt"]?.let { raw ->
                val n = raw as? Number ?: throw BackupJournalException("恢复日志 finishedAt 必须是整数或 null")
                n.toLong().takeIf { it.toDouble() == n.toDouble() }
                    ?: throw BackupJournalException("恢复日志 finishedAt 必须是整数或 null")
            }

            // Range checks run only after every field has been extracted, so type errors are
            // reported before range errors.
            if (id.isBlank() || id.length > 200) {
                throw BackupJournalException("恢复日志 id 为空或过长")
            }
            if (startedAt <= 0L) throw BackupJournalException("恢复日志 startedAt 必须大于 0")
            if (appliedPaths.size > 512) {
                throw BackupJournalException("恢复日志 appliedPaths 超过 512 条")
            }
            // HashSet.add returns false for a repeat, so the second occurrence of a path throws;
            // each element is checked for safety before the duplicate test, in list order.
            val seen = HashSet<String>()
            for (p in appliedPaths) {
                if (!BackupFormat.isSafePath(p)) {
                    throw BackupJournalException("恢复日志 appliedPaths 含非法路径「$p」")
                }
                if (!seen.add(p)) throw BackupJournalException("恢复日志 appliedPaths 含重复路径「$p」")
            }
            if (failedPath != null && !BackupFormat.isSafePath(failedPath)) {
                throw BackupJournalException("恢复日志 failedPath 非法（\"$failedPath\"）")
            }
            // Equal timestamps pass; only a strictly earlier finishedAt is rejected.
            if (finishedAt != null && finishedAt < startedAt) {
                throw BackupJournalException("恢复日志 finishedAt 早于 startedAt")
            }
            // 阶段一致性：
            if (phase.finished && finishedAt == null) {
                throw BackupJournalException("恢复日志 phase=${phase.wire} 却缺少 finishedAt")
            }
            if (!phase.finished && finishedAt != null) {
                throw BackupJournalException("恢复日志 phase=${phase.wire} 却已经写入 finishedAt")
            }
            // A finished FAILED record may carry both finishedAt and failedPath, while any other
            // phase that has a failedPath throws.
            if (phase != BackupRestorePhase.FAILED && failedPath != null) {
                throw BackupJournalException("恢复日志 phase=${phase.wire} 却带有 failedPath")
            }

            return BackupJournalRecord(
                id = id,
                startedAt = startedAt,
                phase = phase,
                appliedPaths = appliedPaths,
                failedPath = failedPath,
                finishedAt = finishedAt,
            )
        }
    }
}
