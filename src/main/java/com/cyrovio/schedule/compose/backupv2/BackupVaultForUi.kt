package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupJournal
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 页面动作的结果：成功带值，失败带给用户看的文案。 */
internal sealed class BackupActionResult<out T> {
    data class Success<T>(val value: T) : BackupActionResult<T>()
    data class Failure(val message: String) : BackupActionResult<Nothing>()
}

/**
 * 备份管家页面用的门面：在 IO 线程上调 [BackupEngine] 导出、校验、恢复，把结果换成
 * [BackupActionResult]，恢复过程经 progress 报给进度弹窗。
 */
internal class BackupVaultForUi(
    private val fs: BackupFs,
    private val meta: BackupMeta? = null,
    private val onExport: (() -> BackupSnapshot)? = null,
    private val onRestore: (() -> BackupRestoreTarget)? = null,
) {
    /** 取本机快照并导出一份；创建时间取此刻。 */
    suspend fun exportSnapshot(): BackupActionResult<BackupResult.Exported> = withContext(Dispatchers.IO) {
        try {
            val snapshot = checkNotNull(onExport) { "没有可备份的数据来源" }()
            val vaultMeta = checkNotNull(meta) { "缺少备份元数据" }.copy(createdAt = System.currentTimeMillis())
            when (val result = BackupEngine.export(snapshot, fs, vaultMeta)) {
                is BackupResult.Exported -> BackupActionResult.Success(result)
                else -> BackupActionResult.Failure(result.message)
            }
        } catch (e: Exception) {
            BackupActionResult.Failure("备份失败：${e.messageOf()}")
        }
    }

    /** 只读校验 [name]；清单里最多列出 [listLimit] 条条目（条目数与总字节数仍按整份归档）。 */
    suspend fun inspectSnapshot(name: String, listLimit: Int): BackupActionResult<BackupResult.Inspected> =
        withContext(Dispatchers.IO) {
            val inspected = BackupEngine.inspect(fs, name) as BackupResult.Inspected
            if (inspected.manifest == null) return@withContext BackupActionResult.Failure(inspected.message)
            BackupActionResult.Success(inspected.copy(manifest = inspected.manifest.copy(entries = inspected.manifest.entries.take(listLimit))))
        }

    /**
     * 恢复 [name]：有未完成的恢复日志时不开始；先校验，通过后才向恢复目标写入。
     * 每一步把进度（阶段、条目数、文案）交给 [progress]。
     */
    suspend fun restoreSnapshot(
        name: String,
        policy: BackupRestorePolicy,
        progress: (BackupProgressState) -> Unit,
    ): BackupActionResult<BackupResult.Restored> {
        fun fail(message: String, detail: String): BackupActionResult.Failure {
            progress(BackupProgressState(BackupProgressPhase.ERROR, name, policy, message = message, detail = detail))
            return BackupActionResult.Failure(message)
        }
        progress(BackupProgressState(BackupProgressPhase.VERIFYING, name, policy, message = "正在校验快照…"))
        return try {
            val journal = withContext(Dispatchers.IO) { BackupJournal(fs).resume() }
            if (journal.unfinished) return fail(journal.message, "为避免覆盖不完整的数据，本次恢复未开始。")
            val inspected = withContext(Dispatchers.IO) { BackupEngine.inspect(fs, name) } as BackupResult.Inspected
            if (!inspected.verified) return fail(inspected.message, "校验未通过，未写入任何数据。")
            progress(
                BackupProgressState(
                    BackupProgressPhase.APPLYING, name, policy, totalEntries = inspected.entryCount,
                    message = "正在写入…", detail = "恢复只增不删；归档外的本机数据保持不变。", applyStarted = true,
                ),
            )
            val target = checkNotNull(onRestore) { "没有恢复目标" }()
            when (val result = withContext(Dispatchers.IO) { BackupEngine.restore(fs, name, target, policy) }) {
                is BackupResult.Restored -> {
                    val done = result.failed == 0
                    progress(
                        BackupProgressState(
                            if (done) BackupProgressPhase.DONE else BackupProgressPhase.ERROR, name, policy,
                            inspected.entryCount, result.restored, result.skipped, result.failed, result.message,
                            result.failedPath?.let { "失败条目：$it" } ?: "恢复日志已收尾，可以继续下一次恢复。", true,
                        ),
                    )
                    if (done) BackupActionResult.Success(result) else BackupActionResult.Failure(result.message)
                }
                else -> fail(result.message, "引擎已终止写入；请检查备份与恢复日志。")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail("恢复失败：${e.messageOf()}", "请检查备份文件、恢复目标与恢复日志。")
        }
    }
}
