/*
 * Turns an app snapshot into a checksummed archive stored in the vault, checks a stored archive
 * without writing, and restores one into a target. Export checks the metadata, redacts secret
 * preference keys, places the kept preferences under PREFERENCES_PATH ahead of the files, and
 * builds one manifest entry per payload with its size and SHA-256. Restore runs in a fixed order:
 * begin the journal, read and parse the whole archive, mark applying, apply manifest entries in
 * order while recording each applied path, then complete the journal. Each journal call returns a
 * new record that the next call must receive. Files are replaced whole, while preferences are
 * merged key by key with what the target already holds.
 */
package com.cyrovio.schedule.core.data.backup

import com.cyrovio.schedule.core.data.importing.ImportJson

/**
 * 备份 / 校验 / 恢复的执行层。只编排纯层（[BackupZip]、[BackupVault]、
 * [BackupSecrets]、[BackupJournal]），文件系统与应用状态全部经接口注入。
 *
 * 原则：恢复先把归档整体读取并解析完，通过后才进入写入阶段。
 */
object BackupEngine {

    /**
     * 导出一份备份并写入保险箱。[snapshot] 中的敏感偏好键会先经 [BackupSecrets]
     * 脱敏再写入归档；托管文件照常打包。
     */
    fun export(snapshot: BackupSnapshot, fs: BackupFs, meta: BackupMeta): BackupResult {
        // Every exception thrown from validation through vault pruning becomes a Failed result
        // carrying describe's message, so export never throws.
        return try {
            // 允许的版本化 schema 区间。低于 1 即越过最早版本、非法；越过当前即来自未来、
            // 超出理解（旧二进制不服务于未来数据）—— 都该在编写源头拒绝，而不是留到 read。
            if (meta.createdAt <= 0L) {
                // createdAt is also the timestamp given to BackupZip.write and vault.save, so zero
                // or negative values are refused before anything is written.
                return BackupResult.Failed("快照创建时间无效（${meta.createdAt}）")
            }
            if (meta.appId.isBlank()) return BackupResult.Failed("快照缺少 appId")
            if (meta.appVersion.isBlank()) return BackupResult.Failed("快照缺少 appVersion")
            if (meta.schemaVersion !in 1..2) {
                return BackupResult.Failed(
                    "schemaVersion=${meta.schemaVersion} 超出支持范围 " +
                        "1..2",
                )
            }

            // 文件列表不能占用保留路径，否则会与偏好条目碰撞。
            if (snapshot.files.containsKey(PREFERENCES_PATH)) {
                // Without this check the file loop below would silently replace the preferences
                // payload in the map, since both would use the same key.
                return BackupResult.Failed("文件列表不能占用保留路径「$PREFERENCES_PATH」")
            }

            val redaction = BackupSecrets.redactForBackup(snapshot.preferences)

            // Insertion order fixes the archive and manifest order: preferences first, then files
            // in the snapshot's iteration order.
            val payloads = LinkedHashMap<String, ByteArray>()
            // If every preference is redacted or there are none, no preferences entry exists at
            // all, so a later restore leaves the target's preferences untouched.
            if (redaction.kept.isNotEmpty()) {
                payloads[PREFERENCES_PATH] = ImportJson.write(redaction.kept).toByteArray(Charsets.UTF_8)
            }
            snapshot.files.forEach { (path, bytes) -> payloads[path] = bytes }

            // Size and digest are taken from the exact bytes that go into the archive, one entry
            // per payload.
            val entries = payloads.map { (path, bytes) ->
                BackupEntry(
                    path = path,
                    bytes = bytes.size.toLong(),
                    sha256 = BackupFormat.sha256(bytes),
                    kind = if (path == PREFERENCES_PATH) BackupEntryKind.PREFERENCES
                    else BackupEntryKind.FILE,
                )
            }
            val manifest = BackupManifest.create(
                meta = meta,
                entries = entries,
                secretsRedacted = redaction.redactedKeys.isNotEmpty(),
                secretsRedactedCount = redaction.count,
            )
            val archive = BackupZip.write(manifest.toJson(), payloads, meta.createdAt)
            val vault = BackupVault(fs)
            // Pruning runs only after the new archive is saved; if save throws, nothing is pruned.
            val saved = vault.save(archive, meta.createdAt)
            vault.prune()

            val secretNote = if (redaction.count > 0) {
                "，已脱敏 ${redaction.count} 个敏感键"
            } else {
                "，没有敏感键需要脱敏"
            }
            BackupResult.Exported(
                name = saved.name,
                manifest = manifest,
                redactedKeys = redaction.redactedKeys,
                archiveBytes = archive.size,
                message = "已导出备份「${saved.name}」：共 ${manifest.entryCount} 项、" +
                    "${manifest.totalBytes} 字节$secretNote。",
            )
        } catch (e: Exception) {
            BackupResult.Failed(describe(e))
        }
    }

    /** 只读校验一份备份，绝不写入任何东西。 */
    fun inspect(fs: BackupFs, name: String): BackupResult {
        return try {
            if (!fs.exists(name)) {
                // A missing archive is reported as an unverified Inspected result with zero
                // counts, not as Failed.
                return BackupResult.Inspected(name, null, false, 0, 0,
                    "备份「$name」不存在。")
            }
            // Any exception from reading or parsing lands in the catch below as an unverified
            // result; neither path writes anything.
            val parsed = BackupZip.read(fs.read(name))
            val m = parsed.manifest
            BackupResult.Inspected(
                name = name,
                manifest = m,
                verified = true,
                entryCount = m.entryCount,
                totalBytes = m.totalBytes,
                message = "备份完整：共 ${m.entryCount} 项、${m.totalBytes} 字节，" +
                    "创建于 ${m.createdAtIso}，所有校验通过。",
            )
        } catch (e: Exception) {
            BackupResult.Inspected(name, null, false, 0, 0, "备份不可用：${describe(e)}")
        }
    }

    /**
     * 从 [name] 恢复。**读取并解析整份归档之前，不会向 [target] 写入任何
     * 字节**；解析通过后才进入写入阶段。写入阶段的进度逐条记入日志。
     */
    fun restore(
        fs: BackupFs,
        name: String,
        target: BackupRestoreTarget,
        policy: BackupRestorePolicy,
        now: () -> Long = { System.currentTimeMillis() },
    ): BackupResult {
        val journal = BackupJournal(fs)
        var record = try {
            // The journal is opened before the archive is touched; if opening it throws, restore
            // stops before reading the archive.
            journal.begin(now = now(), archiveName = name)
        } catch (e: Exception) {
            return BackupResult.Failed(describe(e))
        }

        // —— 阶段 1：只读校验（此处绝不触碰 target）。
        val parsed = try {
            // Thrown so that a missing archive takes the same journal-fail path as a corrupt one.
            if (!fs.exists(name)) throw BackupZipException("备份「$name」不存在")
            BackupZip.read(fs.read(name))
        } catch (e: Exception) {
            // 写入开始前失败：拒绝恢复。
            runCatching { journal.fail(record, failedPath = null, now = now()) }
            return BackupResult.Failed("备份校验失败，未写入任何数据：${describe(e)}")
        }

        // —— 阶段 2：进入写入阶段（此后进度记入日志）。
        record = try {
            // markApplying returns a new record, and from here each journal call must receive the
            // latest one, which is why record is reassigned after every step.
            journal.markApplying(record)
        } catch (e: Exception) {
            runCatching { journal.fail(record, failedPath = null, now = now()) }
            return BackupResult.Failed("无法进入写入阶段：${describe(e)}")
        }

        val restored = mutableListOf<String>()
        var applied = 0
        var skipped = 0
        // 逐条写入；每条落盘后追加日志。
        for (entry in parsed.manifest.entries) {
            // The manifest drives the loop, so an entry listed there but absent from payloads
            // stops the restore; entries already written stay written and are listed in restored.
            val payload = parsed.payloads[entry.path]
            if (payload == null) {
                runCatching { journal.fail(record, entry.path, now()) }
                return BackupResult.Restored(applied, skipped, failed = 1, restored.toList(),
                    failedPath = entry.path,
                    message = "恢复中断：归档缺少条目「${entry.path}」" +
                        "，此前已写入 $applied 项、跳过 $skipped 项。")
            }
            try {
                // Skipped entries are only counted; only applied paths are recorded in the
                // journal.
                when (applyEntry(entry, payload, target, policy)) {
                    ApplyOutcome.APPLIED -> {
                        restored.add(entry.path)
                        record = journal.recordApplied(record, entry.path, now())
                        applied++
                    }
                    ApplyOutcome.SKIPPED -> skipped++
                }
            } catch (e: Exception) {
                runCatching { journal.fail(record, entry.path, now()) }
                // For example, if the third of five entries throws after two were applied and none
                // skipped, the result has applied 2, failed 1 and two restored paths.
                return BackupResult.Restored(applied, skipped, failed = 1, restored.toList(),
                    failedPath = entry.path,
                    message = "恢复中断：写入「${entry.path}」失败（${describe(e)}）" +
                        "，此前已写入 $applied 项、跳过 $skipped 项。")
            }
        }

        return try {
            // If completing the journal throws, the data is already in place, so the result still
            // reports failed = 0 and only the message differs.
            journal.complete(record, now())
            val skipNote = if (skipped > 0) "、跳过 $skipped 项" else ""
            BackupResult.Restored(applied, skipped, failed = 0, restored.toList(), failedPath = null,
                message = "恢复完成：写入 $applied 项$skipNote。")
        } catch (e: Exception) {
            // 数据已写完，只是日志收尾失败。
            BackupResult.Restored(applied, skipped, failed = 0, restored.toList(), failedPath = null,
                message = "数据已写入，但恢复日志收尾失败：${describe(e)}")
        }
    }

    private enum class ApplyOutcome { APPLIED, SKIPPED }

    private fun applyEntry(
        entry: BackupEntry,
        data: ByteArray,
        target: BackupRestoreTarget,
        policy: BackupRestorePolicy,
    ): ApplyOutcome {
        // META entries take the same path as FILE entries and are written whole.
        return when (entry.kind) {
            BackupEntryKind.PREFERENCES -> applyPreferences(entry, data, target, policy)
            BackupEntryKind.FILE,
            BackupEntryKind.META,
            -> {
                // 托管文件：不问语义整段替换；SKIP_EXISTING 下已存在则保留原样。
                if (policy == BackupRestorePolicy.SKIP_EXISTING && target.exists(entry.path)) {
                    // Under SKIP_EXISTING an existing target path is left as is; any other policy
                    // overwrites it.
                    ApplyOutcome.SKIPPED
                } else {
                    target.write(entry.path, entry.kind, data)
                    ApplyOutcome.APPLIED
                }
            }
        }
    }

    private fun applyPreferences(
        entry: BackupEntry,
        data: ByteArray,
        target: BackupRestoreTarget,
        policy: BackupRestorePolicy,
    ): ApplyOutcome {
        // A malformed or non-string preferences payload throws here, which restore turns into a
        // failed entry.
        val incoming = decodePreferences(entry.path, data)
        // An empty object is skipped under every policy, so it never clears the target's
        // preferences.
        if (incoming.isEmpty()) return ApplyOutcome.SKIPPED // 空偏好条目为合法空操作

        val exists = target.exists(entry.path)
        val existingBytes = if (exists) target.read(entry.path) else null
        // null here means either no current file or one that is not a JSON object of string
        // values.
        val existing = existingBytes?.let { decodeExistingPreferences(it) }

        // 现状无法安全解析且策略为「保留现状」：绝不用备份去覆盖用户的文件。
        if (policy == BackupRestorePolicy.SKIP_EXISTING && existingBytes != null && existing == null) {
            // Under any other policy an unreadable current file is not merged: merged starts empty
            // and the incoming keys replace the file whole.
            return ApplyOutcome.SKIPPED
        }

        // 逐键合并：以现状为底，按策略逐键落值；不把现状整段丢掉再覆盖。
        val merged = LinkedHashMap<String, String>()
        // Keys present only in the current file are kept whatever the policy.
        existing?.let { merged.putAll(it) }
        var written = 0
        for ((key, value) in incoming) {
            // Example: current {a:1,b:2}, incoming {b:9,c:3}; SKIP_EXISTING writes {a:1,b:2,c:3}
            // with written 1, any other policy writes {a:1,b:9,c:3} with written 2.
            if (policy == BackupRestorePolicy.SKIP_EXISTING && existing != null && existing.containsKey(key)) {
                continue // 该键用户已有值，保留原样
            }
            merged[key] = value
            written++
        }
        // With nothing new to write, such as every incoming key already present under
        // SKIP_EXISTING, the target file is not rewritten.
        if (written == 0) return ApplyOutcome.SKIPPED
        target.write(entry.path, entry.kind, ImportJson.write(merged).toByteArray(Charsets.UTF_8))
        return ApplyOutcome.APPLIED
    }

    /** 解析备份内的偏好 payload；任何值非字符串一律拒绝。 */
    private fun decodePreferences(path: String, data: ByteArray): Map<String, String> {
        val parsed = try {
            ImportJson.parseObject(data.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            // reject never returns, which is what lets the mapValues below smart-cast value to
            // String, so a parse error ends this entry here.
            BackupFormat.reject("偏好条目「$path」不是完整合法的 JSON（${e.message ?: e.javaClass.simpleName}）")
        }
        return parsed.mapValues { (key, value) ->
            if (value !is String) {
                BackupFormat.reject("偏好条目「$path」的键「$key」不是字符串")
            }
            value
        }
    }

    /** 解析现状偏好；无法解析或含非字符串值则返回 null（上层按「现状不安全」处理）。 */
    private fun decodeExistingPreferences(data: ByteArray): Map<String, String>? {
        return try {
            val parsed = ImportJson.parseObject(data.toString(Charsets.UTF_8))
            // A single non-string value makes the whole current file count as unreadable rather
            // than dropping just that key.
            if (parsed.any { it.value !is String }) null
            else parsed.mapValues { it.value as String }
        } catch (e: Exception) {
            null
        }
    }

    /** 取异常消息；消息为空或空白时退回异常类名。 */
    private fun describe(e: Throwable): String =
        e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName

    /** 归档内保留给偏好快照的固定条目路径。 */
    const val PREFERENCES_PATH = "preferences.json"
}
