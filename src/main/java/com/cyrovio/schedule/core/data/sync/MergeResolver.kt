/*
 * Merges a local and a remote copy of each sync record into one result, field by field. It also
 * reports which differences were settled automatically and which need the user to decide.
 * resolveRecord handles one id: it covers one-sided records, delete-versus-alive records, records
 * deleted on both sides, and finally a per-field pass that asks decide for a verdict under the
 * record kind's FieldPolicy and the overall MergeStrategy. merge runs resolveRecord over the union
 * of ids. applyChoices takes a previous MergeResult and re-runs resolveRecord for its pending
 * records, filling any unanswered conflict with its recommended choice. Nothing is persisted here,
 * and the only shared state is the immutable policy table given to the constructor.
 */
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
            // This case is reached only by a direct call; merge never produces it, because every
            // id it visits comes from one of the two lists.
            return RecordMergeOutcome(
                recordId = "", kind = SyncEntityKind.Unknown,
                local = null, remote = null, merged = null,
                resolution = MergeResolution.Deferred,
            )
        }
        // The remote copy is taken as is except for origin device and dirty flag, and its revision
        // is not bumped.
        if (local == null) {
            // 仅远端有：结构性差异 → 直接保留
            return RecordMergeOutcome(
                recordId = remote!!.id, kind = remote.kind,
                local = null, remote = remote,
                merged = remote.copy(
                    originDeviceId = localDeviceId.ifBlank { remote.originDeviceId },
                    dirty = true,
                ),
                appliedRules = listOf("仅对方存在，直接引入"),
                resolution = MergeResolution.AddedRemote,
            )
        }
        // The local copy is returned unchanged, so its dirty flag stays as it was, unlike the
        // remote-only case.
        if (remote == null) {
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = null,
                merged = local,
                appliedRules = listOf("仅本机存在，保持不变"),
                resolution = MergeResolution.AddedLocal,
            )
        }

        // Notes collect one human-readable line per decided field, in key order, and become
        // appliedRules.
        val notes = mutableListOf<String>()

        // —— 一方删除、另一方存活：按策略处理（默认时间戳更新者胜出）——
        if (local.deleted != remote.deleted) {
            // deletedOne and aliveOne let the rest of the branch work without caring which side
            // deleted.
            val deletedOne = if (local.deleted) local else remote
            val aliveOne = if (local.deleted) remote else local
            val deletedSideChoice = if (local.deleted) FieldChoice.KeepLocal else FieldChoice.KeepRemote
            val aliveSideChoice = if (local.deleted) FieldChoice.KeepRemote else FieldChoice.KeepLocal
            val userDeleteChoice = choices["__deleted__"]
            // A user choice wins when present, and KeepBoth counts as not keeping the deletion.
            // Otherwise, under NewestWins, local deleted at time 200 revision 3 against remote
            // alive at time 150 revision 5 keeps the deletion. With equal times of 150 and
            // revisions of 5 and 5, the deletion is also kept, because the tie goes to the deleted
            // side.
            val keepDeleted = if (userDeleteChoice != null) userDeleteChoice == deletedSideChoice else when (strategy) {
                MergeStrategy.LocalWins -> local.deleted
                MergeStrategy.RemoteWins -> remote.deleted
                // 其余策略：删除一侧较新（时间戳相同时修订号不小于对方）则保留删除
                else -> deletedOne.updatedAt > aliveOne.updatedAt ||
                    (deletedOne.updatedAt == aliveOne.updatedAt && deletedOne.revision >= aliveOne.revision)
            }
            // The conflict is built before the Manual check, so the same object is either reported
            // for the UI or recorded as auto-resolved.
            val conflict = FieldConflict(
                recordId = local.id, kind = local.kind,
                field = "__deleted__",
                localValue = if (local.deleted) "已删除" else "存在",
                remoteValue = if (remote.deleted) "已删除" else "存在",
                conflictKind = MergeConflictKind.DeleteVsModify,
                policy = FieldPolicy.ManualOnly,
                recommended = if (keepDeleted) deletedSideChoice else aliveSideChoice,
                reason = "一方删除、一方修改；按${if (keepDeleted) "较新的一侧" else "存活的一侧"}处理",
            )
            // This conflict uses the synthetic field "__deleted__". A choice for it in the choices
            // map decides the outcome; without one, Manual defers the record.
            if (strategy == MergeStrategy.Manual && userDeleteChoice == null) {
                // 人工裁决策略：不落地，交由 UI 处理
                return RecordMergeOutcome(
                    recordId = local.id, kind = local.kind,
                    local = local, remote = remote, merged = null,
                    conflicts = listOf(conflict),
                    resolution = MergeResolution.Deferred,
                )
            }
            // Past this point the deletion question is settled, either by a user choice or by a
            // non-Manual strategy.
            notes += if (keepDeleted) "删除较新，保留删除标记" else "修改较新，保留修改结果"
            val merged = if (keepDeleted) {
                // The winner's other fields come from its own copy. The revision goes one past the
                // higher side, so local revision 3 and remote revision 5 give 6, and the time is
                // the later of the two.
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
            // Resolution follows the merged deleted flag, so a kept deletion is reported as
            // BothDeleted even though only one side had deleted.
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote, merged = merged,
                autoResolved = listOf(conflict),
                appliedRules = notes,
                resolution = if (merged.deleted) MergeResolution.BothDeleted else MergeResolution.Merged,
            )
        }

        // —— 双方都已删除：保留删除标记、取较新的时间戳 ——
        if (local.deleted && remote.deleted) {
            // Both sides agree, so the revision is the plain maximum with no bump, and
            // originDeviceId is left as the local copy had it.
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote,
                merged = local.copy(
                    updatedAt = max(local.updatedAt, remote.updatedAt),
                    revision = max(local.revision, remote.revision),
                    dirty = true,
                ),
                appliedRules = listOf("双方都已删除"),
                resolution = MergeResolution.BothDeleted,
            )
        }

        // —— 双方存活：逐字段合并 ——
        val localFields = local.fields
        val remoteFields = remote.fields
        // Sorting the union of keys makes the merged map order, the notes order and the conflict
        // order deterministic.
        val keys = (localFields.keys + remoteFields.keys).sorted()
        // LinkedHashMap keeps the sorted insertion order. A field is left out when its verdict or
        // choice yields null.
        val merged = LinkedHashMap<String, String>()
        val fieldConflicts = mutableListOf<FieldConflict>()
        val appliedConflicts = mutableListOf<FieldConflict>()
        // needRevBump is set only when some merged value differs from the local value. A merge
        // that keeps all local values therefore does not raise the revision.
        var needRevBump = false

        for (field in keys) {
            val lv = localFields[field]
            val rv = remoteFields[field]
            // Keys come from the union, so at least one side is non-null here; equal values are
            // copied without a verdict or note.
            if (lv == rv) {
                // 完全一致：直接落地（即便空字符串也有意义）
                if (lv != null) merged[field] = lv
                continue
            }
            // A policies map given to the constructor is consulted first. A missing field then
            // falls through to the default table, and only then to TimestampNewest.
            val policy = policies[local.kind]?.get(field) ?: defaultPolicy(local.kind, field)
            // 用户预选优先：直接落地，不上报
            val userChoice = choices[field]
            // A preselected choice bypasses decide entirely. This is how applyChoices settles
            // conflicts on its second pass.
            if (userChoice != null) {
                val resolved = when (userChoice) {
                    FieldChoice.KeepLocal -> lv
                    FieldChoice.KeepRemote -> rv
                    FieldChoice.KeepBoth -> joinBoth(lv, rv)
                }
                // A null resolution, such as KeepRemote when the remote copy lacks the field,
                // drops the field from the merged record.
                if (resolved != null) merged[field] = resolved
                if (resolved != lv) needRevBump = needRevBump || resolved != lv
                // 记录一条「采纳了用户选择」备注，供 UI 折叠显示
                notes += "$field：按用户选择「${userChoice.label}」"
                continue
            }

            // Only Conflict verdicts block the record; Value verdicts are applied at once even
            // under Manual.
            val verdict = decide(
                local = local, remote = remote,
                field = field, lv = lv, rv = rv,
                policy = policy, strategy = strategy,
            )
            when (verdict) {
                is FieldVerdict.Value -> {
                    // A null value from decide removes the field, which can happen when one side
                    // is null and the other is empty.
                    verdict.value?.let { merged[field] = it }
                    // Taking the remote value, or a new union, marks the record for a revision
                    // bump.
                    if (verdict.value != lv) needRevBump = true
                    notes += "$field：${verdict.note}"
                    // Only verdicts that carry a conflict kind are listed as auto-resolved.
                    // Fixed-side policies and LocalWins or RemoteWins overrides appear in the
                    // notes only.
                    verdict.conflictKind?.let { kind ->
                        appliedConflicts += FieldConflict(
                            recordId = local.id, kind = local.kind,
                            field = field, localValue = lv.orEmpty(),
                            remoteValue = rv.orEmpty(),
                            conflictKind = kind, policy = policy,
                            recommended = verdict.recommended,
                            reason = verdict.note,
                        )
                    }
                }
                is FieldVerdict.Conflict -> {
                    // The conflict kind is derived here, not taken from the verdict: both present
                    // means ValueDiffers, and one absent means FieldMissing.
                    fieldConflicts += FieldConflict(
                        recordId = local.id, kind = local.kind,
                        field = field, localValue = lv.orEmpty(),
                        remoteValue = rv.orEmpty(),
                        conflictKind = if (lv != null && rv != null) MergeConflictKind.ValueDiffers
                        else MergeConflictKind.FieldMissing,
                        policy = policy,
                        recommended = verdict.recommended,
                        reason = verdict.note,
                    )
                }
            }
        }

        // A single unresolved field defers the whole record, so none of its auto-resolved fields
        // are written yet.
        if (fieldConflicts.isNotEmpty()) {
            // 有待裁决的真实冲突时，先不落地产物，由 UI 裁决后再调 applyChoices() 落地。
            // 已自动决议的字段冲突仍随 appliedConflicts 上报，UI 可展示。
            return RecordMergeOutcome(
                recordId = local.id, kind = local.kind,
                local = local, remote = remote, merged = null,
                conflicts = fieldConflicts,
                autoResolved = appliedConflicts,
                appliedRules = notes,
                resolution = MergeResolution.Deferred,
            )
        }

        // Fields are rebuilt from the merged map, while id and kind come from the local copy. For
        // example, local revision 4 and remote revision 7 give 8 if any field moved away from the
        // local value, and otherwise 7.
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
            autoResolved = appliedConflicts,
            appliedRules = notes,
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
        // associateBy keeps the last record for a repeated id, so duplicates within one list
        // collapse to one entry.
        val localById = local.associateBy { it.id }
        val remoteById = remote.associateBy { it.id }
        // Ids are visited in sorted order, which fixes the order of outcomes, merged records and
        // conflicts.
        val allIds = (localById.keys + remoteById.keys).sorted()
        val outcomes = mutableListOf<RecordMergeOutcome>()
        val allMerged = mutableListOf<SyncRecord>()
        val allConflicts = mutableListOf<FieldConflict>()
        for (id in allIds) {
            val l = localById[id]
            val r = remoteById[id]
            // Choices are keyed by record id first, so a record without entries is resolved purely
            // by strategy and policy.
            val recordChoices = choices[id].orEmpty()
            val outcome = resolveRecord(l, r, strategy, recordChoices, localDeviceId)
            outcomes += outcome
            allConflicts += outcome.conflicts
            // Deferred records add their conflicts but no merged record, so merged holds only
            // settled records.
            outcome.merged?.let { allMerged += it }
        }
        return MergeResult(
            outcomes = outcomes,
            merged = allMerged,
            conflicts = allConflicts,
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
        // Local and remote copies are recovered from the earlier outcomes rather than passed in
        // again, so the inputs stay exactly as first merged.
        val outcomeById = result.outcomes.associateBy { it.recordId }
        val localById = result.outcomes.mapNotNull { it.local }.associateBy { it.id }
        val remoteById = result.outcomes.mapNotNull { it.remote }.associateBy { it.id }
        // Outcomes that are not pending are passed through untouched, together with their merged
        // records.
        val outcomes = result.outcomes.map { outcome ->
            if (!outcome.pending) outcome else {
                val recordChoices = choices[outcome.recordId].orEmpty()
                // 为待裁决的字段补选择：用户未选时取推荐值
                val mergedChoices = outcome.conflicts.associate { c ->
                    c.field to (recordChoices[c.field] ?: c.recommended)
                }
                // The original strategy is reused, so under Manual the one-sided fields settle as
                // before and the filled-in choices settle the rest.
                resolveRecord(
                    local = localById[outcome.recordId] ?: outcomeById[outcome.recordId]?.local,
                    remote = remoteById[outcome.recordId] ?: outcomeById[outcome.recordId]?.remote,
                    strategy = result.strategy,
                    choices = mergedChoices,
                    localDeviceId = localDeviceId,
                )
            }
        }
        // Merged records and conflicts are rebuilt from the new outcomes. The stored localDeviceId
        // is the argument given here, not the one in the earlier result.
        return MergeResult(
            outcomes = outcomes,
            merged = outcomes.mapNotNull { it.merged },
            conflicts = outcomes.flatMap { it.conflicts },
            localDeviceId = localDeviceId,
            strategy = result.strategy,
        )
    }

    /**
     * defaultPolicies builds a new map on every call, including every fallback lookup made through
     * defaultPolicy.
     */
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
/**
 * 逐字段决策引擎：按 [FieldPolicy] 与 [MergeStrategy] 给出取值（[FieldVerdict.Value]）或待决冲突（[FieldVerdict.Conflict]）。
 */
internal fun decide(
    local: SyncRecord,
    remote: SyncRecord,
    field: String,
    lv: String?,
    rv: String?,
    policy: FieldPolicy,
    strategy: MergeStrategy,
): FieldVerdict {
    // "以更改较新的那一侧为准"：先比修改时间，相同再比修订号；修订号也相同时视为本机较新。
    val localIsNewer = if (local.updatedAt != remote.updatedAt) {
        // Ties are broken by revision and then in favour of local. For example, equal times of 100
        // with revisions 3 and 3 treat local as newer.
        local.updatedAt > remote.updatedAt
    } else {
        local.revision >= remote.revision
    }
    val isLocalWins = strategy == MergeStrategy.LocalWins
    val isRemoteWins = strategy == MergeStrategy.RemoteWins

    // Manual（手动逐个确认）：一侧为空时取有值的一侧，两侧都空时留空；两侧都有值时一律交给你确认。
    if (strategy == MergeStrategy.Manual) {
        // Under Manual, one-sided values are filled in automatically whatever the field policy is,
        // even for ManualOnly fields.
        if (lv.isNullOrEmpty() && rv.isNullOrEmpty()) return FieldVerdict.Value(lv, note = "两侧都为空")
        if (lv.isNullOrEmpty()) return FieldVerdict.Value(
            rv, note = "本机为空，取对方",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote,
        )
        if (rv.isNullOrEmpty()) return FieldVerdict.Value(
            lv, note = "对方为空，取本机",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal,
        )
        // 两侧都有值：以 NewestWins 下的判定作为推荐项，但仍让你亲自确认。
        val baseline = decide(local, remote, field, lv, rv, policy, MergeStrategy.NewestWins)
        // The baseline call uses NewestWins, so it cannot recurse again. When the baseline itself
        // is a conflict, the newer side is recommended.
        val recommended = when (baseline) {
            is FieldVerdict.Value -> baseline.recommended
            is FieldVerdict.Conflict -> if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote
        }
        return FieldVerdict.Conflict(
            "手动模式：需要你确认保留哪一侧（推荐：${recommended.label}）",
            recommended = recommended,
        )
    }

    // Strategy matters below only for TimestampNewest; every other policy behaves the same under
    // NewestWins, LocalWins and RemoteWins.
    return when (policy) {
        // ── 固定取一侧，不征求意见 ──
        FieldPolicy.PreferLocal -> FieldVerdict.Value(lv, note = "策略固定取本机")
        FieldPolicy.PreferRemote -> FieldVerdict.Value(rv, note = "策略固定取对方")

        // ── 整体策略优先；否则以更改较新的那一侧为准 ──
        FieldPolicy.TimestampNewest -> when {
            // LocalWins and RemoteWins override the timestamp comparison without recording a
            // conflict.
            isLocalWins -> FieldVerdict.Value(lv, note = "整体策略：以本机为准")
            isRemoteWins -> FieldVerdict.Value(rv, note = "整体策略：以对方为准")
            else -> {
                // The note reports the raw times when they differ, and the revision rule when they
                // are equal.
                val chosen = if (localIsNewer) lv else rv
                val automatic = if (local.updatedAt != remote.updatedAt) {
                    "按修改时间取${if (localIsNewer) "本机" else "对方"}（本机 ${local.updatedAt} / 对方 ${remote.updatedAt}）"
                } else {
                    "修改时间相同，按修订号取${if (localIsNewer) "本机" else "对方"}"
                }
                FieldVerdict.Value(
                    chosen,
                    note = automatic,
                    conflictKind = MergeConflictKind.ValueDiffers,
                    recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                )
            }
        }

        // ── 一侧填补另一侧 ──
        FieldPolicy.PreferNonEmpty -> when {
            // When one side is null and the other is empty, this returns lv, which may be null and
            // drop the field.
            lv.isNullOrEmpty() && rv.isNullOrEmpty() -> FieldVerdict.Value(lv, note = "两侧都为空")
            // 一侧为空、另一侧有值：有值的填补空缺，不征求意见，只标注缺字段。
            lv.isNullOrEmpty() -> FieldVerdict.Value(
                rv, note = "本机为空，取对方",
                conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote,
            )
            rv.isNullOrEmpty() -> FieldVerdict.Value(
                lv, note = "对方为空，取本机",
                conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal,
            )
            else -> FieldVerdict.Conflict("两侧都有值，且该字段不按时间裁决",
                recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
        }

        // ── 文本合并：一侧包含另一侧时自动取全，互不包含才请示 ──
        FieldPolicy.UnionText -> {
            val l = lv.orEmpty()
            val r = rv.orEmpty()
            when {
                // The empty checks come first because every string contains the empty string, so
                // the containment tests would otherwise accept an empty side.
                l.isEmpty() -> FieldVerdict.Value(rv, note = "本机为空，取对方",
                    conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
                r.isEmpty() -> FieldVerdict.Value(lv, note = "对方为空，取本机",
                    conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
                // For example, local "notes A" and remote "notes A plus B" select the remote text,
                // since it contains the local text.
                l.contains(r) && l != r -> FieldVerdict.Value(lv, note = "本机已包含对方内容，取更完整的一侧",
                    conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepLocal)
                r.contains(l) && l != r -> FieldVerdict.Value(rv, note = "对方已包含本机内容，取更完整的一侧",
                    conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepRemote)
                // Equal non-empty texts are already filtered out by resolveRecord, so this branch
                // only serves direct callers.
                l == r -> FieldVerdict.Value(lv, note = "内容一致")
                else -> FieldVerdict.Conflict("两侧内容互不包含，需要你决定保留哪一条",
                    recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
            }
        }

        // ── 整数集合：自动取并集 ──
        FieldPolicy.NumericSetUnion -> {
            // A null side parses to null, while an empty or comma-only side parses to an empty set
            // and takes the union path.
            val ls = parseIntSet(lv)
            val rs = parseIntSet(rv)
            when {
                // An unparsable side that is not empty, such as "1,x", leads to a conflict instead
                // of a guess.
                ls == null || rs == null -> when {
                    lv.isNullOrEmpty() -> FieldVerdict.Value(rv, note = "本机为空，取对方",
                        conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
                    rv.isNullOrEmpty() -> FieldVerdict.Value(lv, note = "对方为空，取本机",
                        conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
                    else -> FieldVerdict.Conflict("两侧的集合格式无法解析",
                        recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
                }
                else -> {
                    // The union is sorted and re-joined, so local "1,2" and remote "2,3" give
                    // "1,2,3" with KeepBoth recommended.
                    val union = (ls + rs).sorted().joinToString(",")
                    // The comparison is textual. Local "1,2,3" against remote "2" matches lv, but
                    // local "3,1" against remote "1" yields the normalized "1,3" as a new union.
                    when (union) {
                        lv -> FieldVerdict.Value(lv, note = "本机已包含对方的周次", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepLocal)
                        rv -> FieldVerdict.Value(rv, note = "对方已包含本机的周次", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepRemote)
                        else -> FieldVerdict.Value(union, note = "周次取并集（$union）", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepBoth)
                    }
                }
            }
        }

        // ── 数值取大/取小；两侧都不是数字时请示 ──
        FieldPolicy.NumericMax -> numericVerdict(lv, rv, localIsNewer, takeMax = true)
        // colorIndex uses this path, so a differing numeric color index always settles on the
        // smaller number.
        FieldPolicy.NumericMin -> numericVerdict(lv, rv, localIsNewer, takeMax = false)

        // ── 必须手动：总是请示 ──
        FieldPolicy.ManualOnly -> FieldVerdict.Conflict(
            "该字段必须由你选择保留哪一侧",
            recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
        )
    }
}

/**
 * Both sides are trimmed and parsed as Double, so integer and decimal strings compare by value.
 */
private fun numericVerdict(lv: String?, rv: String?, localNewer: Boolean, takeMax: Boolean): FieldVerdict {
    val ld = lv?.trim()?.toDoubleOrNull()
    val rd = rv?.trim()?.toDoubleOrNull()
    return when {
        ld != null && rd != null -> when {
            // Values such as "5" and "5.0" count as equal, and the local text is kept without a
            // conflict.
            ld == rd -> FieldVerdict.Value(lv, note = "数值相同")
            else -> {
                // With takeMax, local "10" and remote "15" pick the remote text "15", and the note
                // shows the Double form 15.0.
                val pickLocal = if (takeMax) ld > rd else ld < rd
                val winner = if (pickLocal) lv else rv
                FieldVerdict.Value(
                    winner,
                    note = if (takeMax) "取较大值（${maxOf(ld, rd)}）" else "取较小值（${minOf(ld, rd)}）",
                    conflictKind = MergeConflictKind.ValueDiffers,
                    recommended = if (pickLocal) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                )
            }
        }
        // These branches are reached when at least one side is not numeric; a non-numeric side
        // that is not empty, against a number, ends in a conflict.
        lv.isNullOrEmpty() -> FieldVerdict.Value(rv, note = "本机为空，取对方",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
        rv.isNullOrEmpty() -> FieldVerdict.Value(lv, note = "对方为空，取本机",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
        else -> FieldVerdict.Conflict("两侧都不是数字，需要手动选择",
            recommended = if (localNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
    }
}

/** 解析 "1,2,3" → 集合；空串 → 空集；格式非法 → null。 */
private fun parseIntSet(text: String?): Set<Int>? {
    // Null is reported as unparsable, which keeps it apart from the empty-set result for blank
    // text.
    if (text == null) return null
    // Blank pieces are dropped, so " 1, ,2 " parses to the set of 1 and 2.
    val parts = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty()) return emptySet()
    // The return inside the inline map leaves parseIntSet itself, so one bad piece makes the whole
    // result null.
    val ints = parts.map { it.toIntOrNull() ?: return null }
    return ints.toSet()
}

/** 冲突处理"两个都要"时把两侧拼起来。 */
internal fun joinBoth(local: String?, remote: String?): String? {
    // Null and empty are treated alike, so two empty sides yield null and the field is dropped.
    val l = local.orEmpty()
    val r = remote.orEmpty()
    return when {
        l.isEmpty() -> r.ifEmpty { null }
        r.isEmpty() -> l
        l == r -> l
        else -> {
            // 两侧都是整数集合时取并集并用 "," 拼，否则用 " / " 拼
            val ls = parseIntSet(l)
            val rs = parseIntSet(r)
            // Two integer lists merge as a sorted set, so "1,3" and "2" give "1,2,3", while text
            // such as "A" and "B" gives "A / B".
            if (ls != null && rs != null) (ls + rs).sorted().joinToString(",")
            else "$l / $r"
        }
    }
}

// endregion
