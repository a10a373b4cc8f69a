/*
 * Tracks a restore as a saved record whose phase moves from VERIFY to APPLY and then to DONE or
 * FAILED, stored as JSON through BackupFs. Callers start with begin, move on with markApplying,
 * add each replaced path with recordApplied, and end with complete or fail. Each step checks the
 * phase of the record it is given and returns an updated copy, and that copy must be passed to the
 * next step. Every change is written by persist before it is returned. resume and begin read the
 * stored record back to decide whether a new restore may start.
 */
package com.cyrovio.schedule.core.data.backup

/**
 * 恢复执行日志，记录恢复是否已开始写入真实数据：
 *  - 写入真实数据之前，必须先把日志落盘为 apply 阶段（[begin] 只落 verify）；
 *  - 每个真实文件原子替换成功后，立刻把路径追加为已应用并落盘（[recordApplied]）；
 *  - 全部成功后原子改写为 done；任一文件替换失败则原子改写为 failed，终止整项恢复。
 *
 * 日志文件用「临时文件 → rename」原子替换。读取失败（半写入、磁盘错误）按
 * fail-closed 处理：视为可能已经开始恢复，绝不假装从未开始。
 */
class BackupJournal(private val fs: BackupFs) {

    /** 读取日志。不存在返回 null；读取或解析失败抛 BackupJournalException（fail-closed）。 */
    fun load(): BackupJournalRecord? {
        // A missing file is the only case that returns null; a file that cannot be read throws
        // below.
        if (!fs.exists(FILE_NAME)) return null
        val bytes = try {
            fs.read(FILE_NAME)
        } catch (e: Exception) {
            throw BackupJournalException("无法读取恢复日志：${e.message ?: e::class.java.simpleName}")
        }
        // Errors raised by fromJson are not wrapped here and reach the caller as thrown.
        return BackupJournalRecord.fromJson(String(bytes, Charsets.UTF_8))
    }

    /** 只返回未完成的恢复任务；done/failed 已是终态，不算未完成。 */
    fun unfinished(): BackupJournalRecord? = load()?.takeUnless { it.phase.finished }

    /**
     * 恢复决策：把「压根没开始」与「已开始写入真实数据」区分开——
     * 日志读不出来按保守处理绝不假装从未开始。
     */
    fun resume(): BackupResume {
        // Any exception from load, including a parse error, lands in this catch and reports
        // unfinished with no record, so an unreadable journal counts as an interrupted restore.
        val record = try {
            load()
        } catch (e: Exception) {
            return BackupResume(
                null,
                unfinished = true,
                appliedCount = 0,
                message = (e.message ?: "恢复日志不可读") + "；为安全起见已阻止新的恢复。",
            )
        } ?: return BackupResume(
            null,
            unfinished = false,
            appliedCount = 0,
            message = "没有找到恢复日志，当前没有中断的恢复任务。",
        )
        val applied = record.appliedPaths
        return when (record.phase) {
            BackupRestorePhase.VERIFY -> BackupResume(
                record, unfinished = true, appliedCount = 0,
                message = "上次恢复在校验阶段中断：尚未写入任何数据，恢复尚未完成。",
            )
            BackupRestorePhase.APPLY -> BackupResume(
                record, unfinished = true, appliedCount = applied.size,
                message = "上次恢复在写入阶段中断：已应用 ${applied.size} 项" +
                    (if (applied.isEmpty()) "" else "（${applied.take(3).joinToString("、")}${if (applied.size > 3) "…" else ""}）") +
                    "，恢复尚未完成。",
            )
            // FAILED and DONE are terminal, so they report unfinished = false and begin() will let a
            // new restore overwrite them.
            BackupRestorePhase.FAILED -> BackupResume(
                record, unfinished = false, appliedCount = applied.size,
                message = "上次恢复在「${record.failedPath ?: "校验阶段"}」失败：" +
                    "已应用 ${applied.size} 项，任务已结束。",
            )
            BackupRestorePhase.DONE -> BackupResume(
                record, unfinished = false, appliedCount = applied.size,
                message = "上次恢复已完成：共应用 ${applied.size} 项。",
            )
        }
    }

    /** 开始一次新的恢复：写入 verify 日志。存在未完成的旧任务时拒绝开始，不覆盖。 */
    fun begin(now: Long = System.currentTimeMillis(), archiveName: String = ""): BackupJournalRecord {
        // Zero and negative times are rejected before the journal is even read.
        if (now <= 0) throw BackupJournalException("恢复开始时间必须大于 0")
        val existing = try {
            load()
        } catch (e: Exception) {
            throw BackupJournalException((e.message ?: "恢复日志不可读") + "；为安全起见已拒绝开始新的恢复。")
        }
        // A finished record does not block and is replaced when persist writes the new VERIFY
        // record; an unfinished one stops the new restore here.
        if (existing != null && !existing.phase.finished) {
            throw BackupJournalException("上一次恢复尚未完成（已应用 ${existing.appliedPaths.size} 项），已拒绝开始新的恢复。")
        }
        val record = BackupJournalRecord(
            id = newId(now, archiveName),
            startedAt = now,
            phase = BackupRestorePhase.VERIFY,
            appliedPaths = emptyList(),
            failedPath = null,
            finishedAt = null,
        )
        persist(record)
        return record
    }

    /** verify 全绿后调用：原子落盘到 apply 阶段，此后才允许写入真实数据文件。 */
    fun markApplying(record: BackupJournalRecord): BackupJournalRecord {
        if (record.phase != BackupRestorePhase.VERIFY) {
            throw BackupJournalException("恢复日志阶段异常：期望 verify，实际是 ${record.phase.wire}")
        }
        // Only a VERIFY record is accepted, so a second call with the returned APPLY record
        // throws.
        return record.copy(phase = BackupRestorePhase.APPLY).also { persist(it) }
    }

    /** 每个真实文件成功替换后记录路径；重复记录忽略（幂等）；非法路径拒绝。 */
    fun recordApplied(record: BackupJournalRecord, path: String, now: Long): BackupJournalRecord {
        if (record.phase != BackupRestorePhase.APPLY) {
            throw BackupJournalException("恢复日志阶段异常：期望 apply，实际是 ${record.phase.wire}")
        }
        // The path is checked before the duplicate test, so an unsafe path throws even if it is
        // already in the list.
        if (!BackupFormat.isSafePath(path)) throw BackupJournalException("恢复日志不接受非法路径「$path」")
        // A duplicate path returns the same record without writing the journal again.
        if (path in record.appliedPaths) return record
        return record.copy(appliedPaths = record.appliedPaths + path).also { persist(it) }
    }

    /** 全部文件成功后，原子写入 done 终止标记。 */
    fun complete(record: BackupJournalRecord, now: Long): BackupJournalRecord {
        if (record.phase != BackupRestorePhase.APPLY) {
            throw BackupJournalException("恢复日志阶段异常：期望 apply，实际是 ${record.phase.wire}")
        }
        // An end time equal to startedAt is accepted; only a strictly earlier one is rejected.
        if (now < record.startedAt) throw BackupJournalException("恢复结束时间早于开始时间")
        return record.copy(phase = BackupRestorePhase.DONE, finishedAt = now).also { persist(it) }
    }

    /** 任一文件替换失败后终止整项恢复并写入 failed 终止标记。 */
    fun fail(record: BackupJournalRecord, failedPath: String?, now: Long): BackupJournalRecord {
        // Unlike complete, this accepts a VERIFY record as well as an APPLY one. A failure during
        // verification can therefore be stored with an empty appliedPaths list and a null
        // failedPath.
        if (record.phase.finished) throw BackupJournalException("恢复日志已经结束，不能再次标记失败")
        if (now < record.startedAt) throw BackupJournalException("恢复结束时间早于开始时间")
        if (failedPath != null && !BackupFormat.isSafePath(failedPath)) {
            throw BackupJournalException("恢复日志不接受非法失败路径「$failedPath」")
        }
        return record.copy(phase = BackupRestorePhase.FAILED, failedPath = failedPath, finishedAt = now).also { persist(it) }
    }

    /** 删除日志文件，回到「没有中断的恢复」状态。 */
    fun clear(): Boolean = fs.delete(FILE_NAME)

    /** 临时文件 → 终日志原子替换；任一步失败时清理临时文件并按写入失败上抛。 */
    private fun persist(record: BackupJournalRecord) {
        val bytes = record.toJson().toByteArray(Charsets.UTF_8)
        try {
            // The journal file is only touched by the rename, which runs after all the bytes have
            // been written under the temporary name.
            fs.write(TEMP_NAME, bytes)
            fs.rename(TEMP_NAME, FILE_NAME)
        } catch (e: Exception) {
            // Errors from deleting the temporary file are swallowed, so the original write failure
            // is the one that gets reported.
            runCatching { fs.delete(TEMP_NAME) }
            throw BackupJournalException("无法写入恢复日志：${e.message ?: e::class.java.simpleName}")
        }
    }

    /**
     * The id joins the start time in base 36 with the first eight characters of
     * BackupFormat.sha256 over the archive name's bytes. For now = 36 the time part is "10", which
     * gives restore-10- followed by the hash prefix.
     */
    private fun newId(now: Long, archiveName: String): String =
        "restore-" + now.toString(36) + "-" + BackupFormat.sha256(archiveName.toByteArray()).take(8)

    companion object {
        // TEMP_NAME is FILE_NAME with a .tmp suffix, and persist renames it onto FILE_NAME.
        const val FILE_NAME = "restore.journal.json"
        const val TEMP_NAME = "restore.journal.json.tmp"
    }
}
