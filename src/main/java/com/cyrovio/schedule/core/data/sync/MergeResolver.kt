package com.cyrovio.schedule.core.data.sync

import kotlin.math.max

/**
 * 合并器：把「本地记录 vs 远端记录」合并成「一份记录」，并输出逐记录、逐字段的结构化
 * 结果——哪些冲突自动解决、哪些必须弹出 UI 让用户选、每条冲突给的推荐值是什么、为什么这么选。
 *
 * 设计要点：
 * - 纯函数 + 无副作用：调用方自行持久化合并结果；这里只产出 [RecordMergeOutcome]。
 * - 字段级策略表 [FieldPolicy] 可按 [SyncEntityKind] 配置；[defaultPolicies] 提供针对
 *   课程/考试/提醒等高价值域的默认策略。未配置字段回退到 [FieldPolicy.TimestampNewest]。
 * - 整体策略由 [MergeStrategy] 决定，与字段策略正交：
 *   - [MergeStrategy.NewestWins]：标量按字段级较新值，集合取并集（自动合并）；
 *   - [MergeStrategy.LocalWins] / [MergeStrategy.RemoteWins]：以本机 / 远端为基准，
 *     集合字段仍按各自策略取并集；
 *   - [MergeStrategy.Manual]：字段级「真实冲突」不自动决定，以 [FieldConflict]
 *     上报给 UI，由用户逐项裁决后调用 [applyChoices] 应用选择（[FieldChoice]）。
 * - 自动决议的字段差异随 appliedConflicts 与备注一并输出，供 UI 展示、供日志审计。
 */
class MergeResolver(
    private val policies: Map<SyncEntityKind, Map<String, FieldPolicy>> = defaultPolicies(),
) {

    /**
     * 合并两份「本地 vs 远端」记录。
     *
     * @param local 本地持久化的一份（可空：表示本地不存在该记录）
     * @param remote 远端快照的一份（可空：表示远端不存在该记录）
     * @param strategy 整体策略；[MergeStrategy.Manual] 时真实冲突不自动落地
     * @param choices 用户对某些 [FieldConflict] 的预先选择（field → [FieldChoice]）；
     *                命中时直接按用户选择落地，不再上报。
     * @param localDeviceId 合并产物的「归属设备」；为空白时沿用原记录的设备。
     */
    fun resolveRecord(
        local: SyncRecord?,
        remote: SyncRecord?,
        strategy: MergeStrategy = MergeStrategy.NewestWins,
        choices: Map<String, FieldChoice> = emptyMap(),
        localDeviceId: String = "",
    ): RecordMergeOutcome {
        // —— 任一侧缺失：结构化「单侧存在」直接采纳 ——
        if (local == null && remote == null) {
            // merge never reaches this case, because each id comes from at least one side.
            return RecordMergeOutcome(
                recordId = "", kind = SyncEntityKind.Unknown,
                local = null, remote = null, merged = null,
                resolution = MergeResolution.Deferred,
            )
        }
        // An incoming remote record is marked dirty and re-owned by localDeviceId when one is
        // given.
        if (local == null) {
            // 仅远端有：结构性差异 → 直接保留
            return RecordMergeOutcome(
                recordId = remote!!.id, kind = remote.kind,
                local = null, remote = remote,
                merged = remote.copy(
                    originDeviceId = localDeviceId.ifBlank { remote.originDeviceId },
                    dirty = true,
                ),
                notes = listOf("仅对方存在，直接引入"),
                resolution = MergeResolution.AddedRemote,
            )
        }
        if (remote == null) {
            // A local-only record is returned unchanged and not marked dirty.
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = null,
                merged = local,
                notes = listOf("仅本机存在，保持不变"),
                resolution = MergeResolution.AddedLocal,
            )
        }

        val notes = mutableListOf<String>()

        // —— 一方删除、另一方存活：按策略处理（默认时间戳更新者胜出）——
        if (local.deleted != remote.deleted) {
            val deletedOne = if (local.deleted) local else remote
            val aliveOne = if (local.deleted) remote else local
            // These are the choices that keep the deleted side and the live side. Which one they
            // mean depends on which side was deleted.
            val deletedSideChoice = if (local.deleted) FieldChoice.KeepLocal else FieldChoice.KeepRemote
            val aliveSideChoice = if (local.deleted) FieldChoice.KeepRemote else FieldChoice.KeepLocal
            val keepDeleted = when (strategy) {
                MergeStrategy.LocalWins -> local.deleted
                MergeStrategy.RemoteWins -> remote.deleted
                // 其余策略：删除一侧较新（时间戳相同时修订号不小于对方）则保留删除
                else -> deletedOne.updatedAt > aliveOne.updatedAt ||
                    (deletedOne.updatedAt == aliveOne.updatedAt && deletedOne.revision >= aliveOne.revision)
            }
            val conflict = FieldConflict(
                recordId = local.id, kind = local.kind,
                field = "__deleted__",
                localValue = if (local.deleted) "已删除" else "存在",
                remoteValue = if (remote.deleted) "已删除" else "存在",
                type = MergeConflictKind.DeleteVsModify,
                policy = FieldPolicy.ManualOnly,
                recommended = if (keepDeleted) deletedSideChoice else aliveSideChoice,
                note = "一方删除、一方修改；按${if (keepDeleted) "较新的一侧" else "存活的一侧"}处理",
            )
            // This conflict uses the synthetic field "__deleted__", which is never read from the
            // choices map. A Manual rerun through applyChoices defers the record again.
            if (strategy == MergeStrategy.Manual) {
                // 人工裁决策略：不落地，交由 UI 处理
                return RecordMergeOutcome(
                    recordId = local.id, kind = local.kind,
                    local = local, remote = remote, merged = null,
                    conflicts = listOf(conflict),
                    resolution = MergeResolution.Deferred,
                )
            }
            notes += if (keepDeleted) "删除较新，保留删除标记" else "修改较新，保留修改结果"
            val merged = if (keepDeleted) {
                // Both delete-vs-modify outcomes bump past the higher revision. For example, local
                // rev 3 deleted and remote rev 5 alive gives rev 6.
                deletedOne.copy(
                    updatedAt = max(local.updatedAt, remote.updatedAt),
                    revision = max(local.revision, remote.revision) + 1,
                    originDeviceId = localDeviceId.ifBlank { deletedOne.originDeviceId },
                    dirty = true,
                )
            } else {
                aliveOne.copy(
                    updatedAt = max(local.updatedAt, remote.updatedAt),
                    revision = max(local.revision, remote.revision) + 1,
                    originDeviceId = localDeviceId.ifBlank { aliveOne.originDeviceId },
                    dirty = true,
                )
            }
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote, merged = merged,
                appliedConflicts = listOf(conflict),
                notes = notes,
                resolution = if (merged.deleted) MergeResolution.BothDeleted else MergeResolution.Merged,
            )
        }

        // —— 双方都已删除：保留删除标记、取较新的时间戳 ——
        if (local.deleted && remote.deleted) {
            // Two tombstones take the higher revision without a bump and keep local's
            // originDeviceId, even when localDeviceId is given.
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote,
                merged = local.copy(
                    updatedAt = max(local.updatedAt, remote.updatedAt),
                    revision = max(local.revision, remote.revision),
                    dirty = true,
                ),
                notes = listOf("双方都已删除"),
                resolution = MergeResolution.BothDeleted,
            )
        }

        // —— 双方存活：逐字段合并 ——
        val localFields = local.fields
        val remoteFields = remote.fields
        // Sorted keys give the same order of notes and conflicts on every device.
        val keys = (localFields.keys + remoteFields.keys).sorted()
        val merged = LinkedHashMap<String, String>()
        val fieldConflicts = mutableListOf<FieldConflict>()
        val appliedConflicts = mutableListOf<FieldConflict>()
        var needRevBump = false

        for (field in keys) {
            val lv = localFields[field]
            val rv = remoteFields[field]
            // Keys come from the union of both maps, so equal values here are never both null. An
            // empty string is still kept.
            if (lv == rv) {
                // 完全一致：直接落地（即便空字符串也有意义）
                if (lv != null) merged[field] = lv
                continue
            }
            // The injected table is checked first, then the built-in defaults, then
            // TimestampNewest. A custom table that leaves out a field still gets that field's
            // default policy. defaultPolicy rebuilds the default map on every call.
            val policy = policies[local.kind]?.get(field) ?: defaultPolicy(local.kind, field)
            // 用户预选优先：直接落地，不上报
            val userChoice = choices[field]
            if (userChoice != null) {
                val resolved = when (userChoice) {
                    FieldChoice.KeepLocal -> lv
                    FieldChoice.KeepRemote -> rv
                    FieldChoice.KeepBoth -> joinBoth(lv, rv)
                }
                // A null result means the chosen side lacks the field, so the field is left out of
                // the merged map.
                if (resolved != null) merged[field] = resolved
                // The merged record is a copy of local, so the revision bumps only when the kept
                // value differs from the local one. A choice that keeps local text leaves the
                // revision alone.
                if (resolved != lv) needRevBump = needRevBump || resolved != lv
                // 记录一条「采纳了用户选择」备注，供 UI 折叠显示
                notes += "$field：按用户选择「${userChoice.label}」"
                continue
            }

            val verdict = decide(
                kindLocal = local, kindRemote = remote,
                field = field, lv = lv, rv = rv,
                policy = policy, strategy = strategy,
            )
            when (verdict) {
                is FieldVerdict.Value -> {
                    // A null value drops the field. A change against local, including an added
                    // field, forces a revision bump.
                    verdict.value?.let { merged[field] = it }
                    if (verdict.value != lv) needRevBump = true
                    notes += "$field：${verdict.note}"
                    // Only verdicts that carry a conflict kind count as applied conflicts.
                    // Missing-side and union results appear only in notes.
                    verdict.conflictKind?.let { kind ->
                        appliedConflicts += FieldConflict(
                            recordId = local.id, kind = local.kind,
                            field = field, localValue = lv.orEmpty(),
                            remoteValue = rv.orEmpty(),
                            type = kind, policy = policy,
                            recommended = verdict.recommended,
                            note = verdict.note,
                        )
                    }
                }
                is FieldVerdict.Conflict -> {
                    fieldConflicts += FieldConflict(
                        recordId = local.id, kind = local.kind,
                        field = field, localValue = lv.orEmpty(),
                        remoteValue = rv.orEmpty(),
                        type = if (lv != null && rv != null) MergeConflictKind.ValueDiffers
                        else MergeConflictKind.FieldMissing,
                        policy = policy,
                        recommended = verdict.recommended,
                        note = verdict.note,
                    )
                }
            }
        }

        // One unresolved field holds back the whole record and drops its auto-decided values.
        // applyChoices later runs the full field pass again from the original local and remote.
        if (fieldConflicts.isNotEmpty()) {
            // 有待裁决的真实冲突时，先不落地产物，由 UI 裁决后再调 applyChoices() 落地。
            // 已自动决议的字段冲突仍随 appliedConflicts 上报，UI 可展示。
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote, merged = null,
                conflicts = fieldConflicts,
                appliedConflicts = appliedConflicts,
                notes = notes,
                resolution = MergeResolution.Deferred,
            )
        }

        // For example, local rev 4 and remote rev 6 give rev 7 if any field took a non-local
        // value, and rev 6 otherwise.
        val mergedRecord = local.copy(
            fields = merged,
            updatedAt = max(local.updatedAt, remote.updatedAt),
            revision = max(local.revision, remote.revision) + if (needRevBump) 1L else 0L,
            originDeviceId = localDeviceId.ifBlank { local.originDeviceId },
            dirty = true,
        )
        return RecordMergeOutcome(
            recordId = local.id, kind = local.kind,
            local = local, remote = remote, merged = mergedRecord,
            appliedConflicts = appliedConflicts,
            notes = notes,
            resolution = MergeResolution.Merged,
        )
    }

    /**
     * 一次性合并两组记录（按 [SyncRecord.id] 配对）。
     *
     * @param local 本地记录集合
     * @param remote 远端快照记录集合
     * @param strategy 整体策略
     * @param choices 用户裁决：recordId → field → [FieldChoice]
     * @param localDeviceId 合并产物的归属设备
     */
    fun merge(
        local: List<SyncRecord>,
        remote: List<SyncRecord>,
        strategy: MergeStrategy = MergeStrategy.NewestWins,
        choices: Map<String, Map<String, FieldChoice>> = emptyMap(),
        localDeviceId: String = "",
    ): MergeResult {
        val localById = local.associateBy { it.id }
        val remoteById = remote.associateBy { it.id }
        // Sorted ids give a stable outcome order. A duplicate id within one list keeps only its
        // last record, as associateBy does.
        val allIds = (localById.keys + remoteById.keys).sorted()
        val outcomes = mutableListOf<RecordMergeOutcome>()
        val allMerged = mutableListOf<SyncRecord>()
        val allConflicts = mutableListOf<FieldConflict>()
        for (id in allIds) {
            val l = localById[id]
            val r = remoteById[id]
            val recordChoices = choices[id].orEmpty()
            val outcome = resolveRecord(l, r, strategy, recordChoices, localDeviceId)
            outcomes += outcome
            allConflicts += outcome.conflicts
            outcome.merged?.let { allMerged += it }
        }
        return MergeResult(
            outcomes = outcomes,
            merged = allMerged,
            pendingConflicts = allConflicts,
            localDeviceId = localDeviceId,
            strategy = strategy,
        )
    }

    /**
     * 应用用户对冲突记录的裁决（[choices]），把之前 [merge] 留下待裁决冲突
     * （[RecordMergeOutcome.conflicts]）的记录重新合并并返回最终合并产物。
     *
     * @param result 首次/上一轮 [merge] 的结果
     * @param choices 用户裁决（未给出的字段取推荐值）
     */
    fun applyChoices(
        result: MergeResult,
        choices: Map<String, Map<String, FieldChoice>>,
        localDeviceId: String = "",
    ): MergeResult {
        val outcomeById = result.outcomes.associateBy { it.recordId }
        val localById = result.outcomes.mapNotNull { it.local }.associateBy { it.id }
        val remoteById = result.outcomes.mapNotNull { it.remote }.associateBy { it.id }
        // Records without pending conflicts pass through unchanged and are not re-resolved.
        val outcomes = result.outcomes.map { outcome ->
            if (!outcome.pending) outcome else {
                val recordChoices = choices[outcome.recordId].orEmpty()
                // 为待裁决的字段补选择：用户未选时取推荐值
                val mergedChoices = outcome.conflicts.associate { c ->
                    c.field to (recordChoices[c.field] ?: c.recommended)
                }
                resolveRecord(
                    local = localById[outcome.recordId] ?: outcomeById[outcome.recordId]?.local,
                    remote = remoteById[outcome.recordId] ?: outcomeById[outcome.recordId]?.remote,
                    strategy = result.strategy,
                    choices = mergedChoices,
                    localDeviceId = localDeviceId,
                )
            }
        }
        return MergeResult(
            outcomes = outcomes,
            merged = outcomes.mapNotNull { it.merged },
            pendingConflicts = outcomes.flatMap { it.conflicts },
            localDeviceId = localDeviceId,
            strategy = result.strategy,
        )
    }

    companion object {
        /**
         * 默认字段级策略表：覆盖课程 / 自定义事件 / 考试 / 提醒等高价值域。
         * 字段名为约定值（领域模型字段名）。
         */
        fun defaultPolicies(): Map<SyncEntityKind, Map<String, FieldPolicy>> = mapOf(
            SyncEntityKind.Course to mapOf(
                "name" to FieldPolicy.TimestampNewest,
                "teacher" to FieldPolicy.TimestampNewest,
                "position" to FieldPolicy.TimestampNewest,
                "day" to FieldPolicy.TimestampNewest,
                "startSection" to FieldPolicy.TimestampNewest,
                "endSection" to FieldPolicy.TimestampNewest,
                "colorIndex" to FieldPolicy.NumericMin,
                "remark" to FieldPolicy.UnionText,
                "weeks" to FieldPolicy.NumericSetUnion,
                "term" to FieldPolicy.TimestampNewest,
            ),
            SyncEntityKind.CustomEvent to mapOf(
                "title" to FieldPolicy.TimestampNewest,
                "name" to FieldPolicy.TimestampNewest,
                "type" to FieldPolicy.TimestampNewest,
                "date" to FieldPolicy.TimestampNewest,
                "startTime" to FieldPolicy.TimestampNewest,
                "endTime" to FieldPolicy.TimestampNewest,
                "location" to FieldPolicy.TimestampNewest,
                "remark" to FieldPolicy.UnionText,
            ),
            SyncEntityKind.Exam to mapOf(
                "courseName" to FieldPolicy.TimestampNewest,
                "examTime" to FieldPolicy.TimestampNewest,
                "location" to FieldPolicy.TimestampNewest,
                "seatNumber" to FieldPolicy.TimestampNewest,
                "teacher" to FieldPolicy.TimestampNewest,
            ),
            SyncEntityKind.Reminder to mapOf(
                "title" to FieldPolicy.TimestampNewest,
                "enabled" to FieldPolicy.PreferNonEmpty,
                "leadMinutes" to FieldPolicy.NumericMax,
                "repeatRule" to FieldPolicy.TimestampNewest,
            ),
            SyncEntityKind.TimeScheme to mapOf(
                "startTime" to FieldPolicy.TimestampNewest,
                "endTime" to FieldPolicy.TimestampNewest,
                "alias" to FieldPolicy.TimestampNewest,
            ),
            SyncEntityKind.Term to mapOf(
                "startDate" to FieldPolicy.TimestampNewest,
                "totalWeeks" to FieldPolicy.NumericMax,
            ),
            SyncEntityKind.Preference to mapOf(
                "value" to FieldPolicy.PreferNonEmpty,
                "theme" to FieldPolicy.TimestampNewest,
            ),
            SyncEntityKind.Grade to mapOf(
                "score" to FieldPolicy.NumericMax,
                "credit" to FieldPolicy.NumericMax,
                "term" to FieldPolicy.TimestampNewest,
            ),
        )

        /** 回退策略：未声明字段按时间戳更新者胜出。 */
        fun defaultPolicy(kind: SyncEntityKind, field: String): FieldPolicy =
            defaultPolicies()[kind]?.get(field) ?: FieldPolicy.TimestampNewest
    }
}

// region 内部裁决

/** 对单个字段做裁决；返回值 + 是否算作「真实冲突」+ 系统推荐。 */
internal fun decide(
    kindLocal: SyncRecord,
    kindRemote: SyncRecord,
    field: String,
    lv: String?,
    rv: String?,
    policy: FieldPolicy,
    strategy: MergeStrategy,
): FieldVerdict {
    // 单侧缺失：算结构性差异，按「存在的一侧」采纳（不上报）
    if (lv == null) {
        // A field present on one side is taken as-is with no conflict kind, so it is noted but not
        // listed in appliedConflicts.
        return FieldVerdict.Value(rv, null, FieldChoice.KeepRemote, "本机缺失，采纳远端")
    }
    if (rv == null) {
        return FieldVerdict.Value(lv, null, FieldChoice.KeepLocal, "远端缺失，保留本机")
    }

    // 双方存在但值不同：是真实冲突。先看字段策略能否自动决议
    return when (policy) {
        // The union is joined with "；" whatever separator the inputs used. For example, "1,2,3"
        // and "3、4" become "1；2；3；4". Numeric sets are neither sorted nor normalised, so "1" and
        // "01" are both kept.
        FieldPolicy.UnionList, FieldPolicy.NumericSetUnion ->
            FieldVerdict.Value(joinUnique(lv, rv), null, FieldChoice.KeepBoth,
                "集合字段取并集")
        // For example, "a" and "ab" become "ab", while "a" and "b" become "a\nb".
        FieldPolicy.UnionText ->
            FieldVerdict.Value(mergeText(lv, rv), null, FieldChoice.KeepBoth,
                "文本字段拼接去重")
        FieldPolicy.NumericMax -> {
            val picked = pickNumeric(lv, rv, FieldPolicy.NumericMax)
            FieldVerdict.Value(picked,
                MergeConflictKind.ValueDiffers,
                if (picked == lv) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                "数值字段取较大值")
        }
        FieldPolicy.NumericMin -> {
            val picked = pickNumeric(lv, rv, FieldPolicy.NumericMin)
            FieldVerdict.Value(picked,
                MergeConflictKind.ValueDiffers,
                if (picked == lv) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                "数值字段取较小值")
        }
        FieldPolicy.PreferNonEmpty -> {
            // A blank side loses even if it is newer. When both sides are non-blank, the field
            // falls back to recency.
            if (lv.isBlank()) FieldVerdict.Value(rv, MergeConflictKind.FieldMissing,
                FieldChoice.KeepRemote, "本机为空，取远端")
            else if (rv.isBlank()) FieldVerdict.Value(lv, MergeConflictKind.FieldMissing,
                FieldChoice.KeepLocal, "远端为空，保留本机")
            else timestampOrStrategy(kindLocal, kindRemote, field, lv, rv, strategy, policy)
        }
        // ManualOnly defers the field under every strategy. Its recommendation still follows the
        // newest side.
        FieldPolicy.ManualOnly -> FieldVerdict.Conflict(
            recommended = chooseSide(kindLocal, kindRemote, lv, rv).second,
            note = "字段要求人工裁决，已上报")
        // 兜底：低价值字段 / 显式时间戳 / 标量最终都走 timestamp/strategy；真实冲突依策略上报
        else -> timestampOrStrategy(kindLocal, kindRemote, field, lv, rv, strategy, policy)
    }
}

/** 标量字段在无特殊语义下的兜底裁决：按策略取较新一侧。 */
private fun timestampOrStrategy(
    kindLocal: SyncRecord,
    kindRemote: SyncRecord,
    field: String,
    lv: String?,
    rv: String?,
    strategy: MergeStrategy,
    policy: FieldPolicy,
): FieldVerdict {
    return when (strategy) {
        MergeStrategy.LocalWins -> {
            if (policy.isBlocking) {
                FieldVerdict.Conflict(
                    recommended = FieldChoice.KeepLocal,
                    note = "字段要求人工裁决，策略为以本机优先",
                )
            } else {
                FieldVerdict.Value(lv, null, FieldChoice.KeepLocal, "以本机优先")
            }
        }
        MergeStrategy.RemoteWins -> {
            if (policy.isBlocking) {
                FieldVerdict.Conflict(
                    recommended = FieldChoice.KeepRemote,
                    note = "字段要求人工裁决，策略为以远端优先",
                )
            } else {
                FieldVerdict.Value(rv, null, FieldChoice.KeepRemote, "以远端优先")
            }
        }
        // Manual reports only fields that reach this fallback. Union, numeric and PreferNonEmpty
        // fields are still decided automatically under Manual.
        MergeStrategy.Manual -> FieldVerdict.Conflict(
            recommended = chooseSide(kindLocal, kindRemote, lv, rv).second,
            note = "合并为人工裁决策略，已上报",
        )
        MergeStrategy.NewestWins -> {
            if (policy.isBlocking) {
                FieldVerdict.Conflict(
                    recommended = chooseSide(kindLocal, kindRemote, lv, rv).second,
                    note = "字段要求人工裁决，已上报",
                )
            } else {
                val (winner, side) = chooseSide(kindLocal, kindRemote, lv, rv)
                FieldVerdict.Value(winner, null, side,
                    "较新一侧为${if (side == FieldChoice.KeepLocal) "本机" else "远端"}")
            }
        }
    }
}

/** 给出「推荐保留」的一侧：时间戳较新者优先，其次修订号，最后按设备 id 排序。 */
private fun chooseSide(
    kindLocal: SyncRecord,
    kindRemote: SyncRecord,
    lv: String?,
    rv: String?,
): Pair<String?, FieldChoice> {
    val localWins = when {
        // Recency is judged per record, not per field. Every differing field goes to the side
        // whose updatedAt, then revision, is higher.
        kindLocal.updatedAt != kindRemote.updatedAt -> kindLocal.updatedAt > kindRemote.updatedAt
        kindLocal.revision != kindRemote.revision -> kindLocal.revision > kindRemote.revision
        else -> kindLocal.originDeviceId < kindRemote.originDeviceId
    }
    // On a full tie the smaller originDeviceId wins. Both devices compare the same pair with the
    // sides swapped, so they pick the same winner. With equal ids, remote wins.
    return if (localWins) lv to FieldChoice.KeepLocal else rv to FieldChoice.KeepRemote
}

private fun pickNumeric(lv: String, rv: String, policy: FieldPolicy): String {
    val l = lv.toDoubleOrNull()
    val r = rv.toDoubleOrNull()
    // If either side fails to parse, both are compared as strings, so "9" beats "10" under
    // NumericMax.
    if (l == null || r == null) {
        // 数值解析失败：回退到字符串字典序大/小（稳定可复现）
        return if (policy == FieldPolicy.NumericMax) maxOf(lv, rv) else minOf(lv, rv)
    }
    // Numerically equal texts such as "1" and "1.0" keep the local text.
    val winner = if (policy == FieldPolicy.NumericMax) maxOf(l, r) else minOf(l, r)
    // 保留原始文本，避免整数被改写成小数形式
    return if (winner == l) lv else rv
}

private fun joinUnique(lv: String?, rv: String?): String {
    // distinct keeps the first occurrence, so local items come before new remote items.
    return (splitList(lv) + splitList(rv)).distinct().joinToString("；")
}

internal fun joinBoth(lv: String?, rv: String?): String {
    // Blank sides are dropped and identical sides appear once. For example, "a" and "b" give
    // "a；b". Two blank sides give "" rather than null, so the field is stored empty.
    return listOfNotNull(lv?.takeIf { it.isNotBlank() }, rv?.takeIf { it.isNotBlank() })
        .distinct().joinToString("；")
}

private fun mergeText(lv: String?, rv: String?): String {
    val l = lv?.takeIf { it.isNotBlank() }
    val r = rv?.takeIf { it.isNotBlank() }
    // Two blank sides give "", never null.
    if (l == null) return r ?: ""
    if (r == null) return l
    if (l == r) return l
    if (l.contains(r)) return l
    if (r.contains(l)) return r
    return "$l\n$r"
}

private fun splitList(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    // The separators are ASCII and full-width commas, the enumeration comma, ASCII and full-width
    // semicolons, and newline.
    return raw.split(",", "，", "、", "；", ";", "\n")
        .map { it.trim() }.filter { it.isNotEmpty() }
}

/** 字段裁决结果（内部）。 */
internal sealed interface FieldVerdict {
    /** 自动落地的字段值（可空）+ 冲突类别 + 建议的用户选择 + 备注。 */
    data class Value(
        val value: String?,
        val conflictKind: MergeConflictKind?,  // null = 不记为已决议冲突
        val recommended: FieldChoice,
        val note: String,
    ) : FieldVerdict

    /** 真实冲突：需上报给 UI（或在 Manual / blocking 策略下不自动决议）。 */
    data class Conflict(
        val recommended: FieldChoice,
        val note: String,
    ) : FieldVerdict
}

/**
 * Only ManualOnly blocks automatic resolution.
 */
private val FieldPolicy.isBlocking: Boolean get() = this == FieldPolicy.ManualOnly

// endregion
