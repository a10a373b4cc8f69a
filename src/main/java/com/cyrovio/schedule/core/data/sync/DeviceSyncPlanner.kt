/*
 * Plans a two-way sync between this device and a peer from their snapshots. diff sorts every id in
 * either snapshot into groups, using the optional base snapshot to decide which side changed a
 * record. plan turns the one-sided groups into directed Upsert or Delete actions and sends records
 * changed on both sides through MergeResolver, collecting pending field conflicts and counters
 * into a DeviceSyncPlan. applyToLocal then reduces that plan to the records this device must
 * insert, update or delete. The steps share no state: each recomputes from its arguments, and
 * applyToLocal rejects a dry-run plan or one whose hasConflicts is true.
 */
package com.cyrovio.schedule.core.data.sync

import java.security.NoSuchAlgorithmException

/**
 * 两台设备互相同步的规划器。
 *
 * 三个阶段：
 * 1. diff()：对比本机与对方快照（可带共同基线），把每条记录归入差异分组；
 * 2. plan()：用 [MergeResolver] 逐条算结果，仍需用户选择的记录生成冲突动作；
 * 3. applyToLocal()：把可自动执行的动作物化成“要写入/删除的记录集合”，不碰 UI。
 */
object DeviceSyncPlanner {

    /** 对比本机与对方快照，返回六类差异分组；[base] 为双方上次同步时的共同基线。 */
    fun diff(local: DeviceSnapshot, remote: DeviceSnapshot, base: DeviceSnapshot? = null): DeviceDiff {
        val localById = local.byId
        val remoteById = remote.byId
        // With no base this map is empty, so a one-sided record never counts as changed, and every
        // differing pair counts as changed on both sides.
        val baseById = base?.byId ?: emptyMap()
        val localOnly = ArrayList<SyncRecord>()
        val remoteOnly = ArrayList<SyncRecord>()
        val localChanged = ArrayList<SyncRecord>()
        val remoteChanged = ArrayList<SyncRecord>()
        val bothChanged = ArrayList<String>()
        val identical = ArrayList<SyncRecord>()

        // The ids are the union of both snapshots, sorted so the groups and later actions come out
        // in a stable order; ids found only in base are ignored.
        for (id in (localById.keys + remoteById.keys).sorted()) {
            val l = localById[id]
            val r = remoteById[id]
            when {
                l != null && r == null -> {
                    localOnly += l
                    // 基线里有而对方没有，本机这条也算作改动过。
                    if (baseById.containsKey(id)) localChanged += l
                }
                l == null && r != null -> {
                    remoteOnly += r
                    if (baseById.containsKey(id)) remoteChanged += r
                }
                // Reached only when neither side holds the id; after this branch the compiler
                // treats both l and r as non-null.
                l == null || r == null -> Unit
                sameContent(l, r) -> identical += l
                else -> {
                    // 双方都有但内容不同：与基线比较判断哪一侧改过；没有基线时两侧都算改过。
                    val b = baseById[id]
                    // Example: base fields {t=A}, local {t=A}, remote {t=B}. Only remoteModified
                    // is true, so the record goes to remoteChanged and not to bothChanged.
                    val localModified = b == null || !sameContent(l, b)
                    val remoteModified = b == null || !sameContent(r, b)
                    if (localModified) localChanged += l
                    if (remoteModified) remoteChanged += r
                    if (localModified && remoteModified) bothChanged += id
                }
            }
        }
        return DeviceDiff(localOnly, remoteOnly, localChanged, remoteChanged, bothChanged, identical)
    }

    /**
     * 生成待用户确认的同步计划（plan 阶段）。
     *
     * @param base 双方上次同步时的共同基线，可为空。
     * @param choices 用户对双改字段已做的选择，结构为 recordId -> (field -> choice)。
     * @param dryRun 试运行标记；为 true 时计划不会被真正执行。
     */
    @Throws(NoSuchAlgorithmException::class)
    fun plan(
        local: DeviceSnapshot,
        remote: DeviceSnapshot,
        strategy: MergeStrategy = MergeStrategy.NewestWins,
        base: DeviceSnapshot? = null,
        choices: Map<String, Map<String, FieldChoice>> = emptyMap(),
        dryRun: Boolean = false,
        createdAt: Long = 0L,
    ): DeviceSyncPlan {
        val diff = diff(local, remote, base)
        val resolver = MergeResolver()
        val actions = ArrayList<SyncAction>()
        val conflicts = ArrayList<FieldConflict>()
        // dataVolume adds the length of each written record's contentFingerprint() string, not the
        // size of its fields.
        var dataVolume = 0L
        var upserts = 0
        var deletes = 0
        var toLocal = 0
        var toRemote = 0
        var unresolved = 0

        // 只在对方有：默认送到本机（对方新增/删除）。
        for (r in diff.remoteOnly) {
            // A remote tombstone becomes a Delete toward this device that carries the record
            // itself as payload.
            if (r.deleted) {
                actions += SyncAction(SyncActionKind.Delete, SyncActionDirection.ToLocal, r.id, r.kind, payload = r, reason = "对方已删除，本机同步删除标记")
                deletes++
                toLocal++
            } else {
                actions += SyncAction(SyncActionKind.Upsert, SyncActionDirection.ToLocal, r.id, r.kind, payload = r, reason = "对方新增，本机引入")
                upserts++
                toLocal++
                dataVolume += r.contentFingerprint().length
            }
        }
        // 只在本机有：默认送到对方（本机新增/删除）。
        for (l in diff.localOnly) {
            if (l.deleted) {
                actions += SyncAction(SyncActionKind.Delete, SyncActionDirection.ToRemote, l.id, l.kind, payload = l, reason = "本机已删除，通知对方")
                deletes++
                toRemote++
            } else {
                actions += SyncAction(SyncActionKind.Upsert, SyncActionDirection.ToRemote, l.id, l.kind, payload = l, reason = "本机新增，上传到对方")
                upserts++
                toRemote++
                dataVolume += l.contentFingerprint().length
            }
        }
        // 双边都动过：走冲突引擎；仍需用户选择的记录生成冲突动作。
        for (id in diff.bothChanged) {
            // Either lookup may be null; resolveRecord gets both as they are, plus only the
            // choices given for this id and the local device id.
            val l = local.byId[id]
            val r = remote.byId[id]
            val fieldChoices = choices[id].orEmpty()
            val res = resolver.resolveRecord(l, r, strategy, fieldChoices, local.deviceId)
            // Pending records get a Conflict action with a null payload, which applyToLocal skips;
            // their field conflicts also make up plan.conflicts.
            if (res.pending) {
                conflicts += res.conflicts
                actions += SyncAction(SyncActionKind.Conflict, SyncActionDirection.Both, id, res.kind, payload = null, reason = "两边都改过，等待你逐字段选择", conflicts = res.conflicts)
                continue
            }
            val merged = res.merged
            // A resolved record with no merged result gets no action and is counted only in
            // unresolved.
            if (merged == null) {
                unresolved++
                continue
            }
            if (merged.deleted) {
                // 合并结果为删除：两侧都同步删除。
                actions += SyncAction(SyncActionKind.Delete, SyncActionDirection.Both, id, res.kind, payload = merged, reason = res.appliedRules.joinToString("；").ifBlank { "合并结果为删除" })
                deletes++
            } else {
                actions += SyncAction(SyncActionKind.Upsert, SyncActionDirection.Both, id, res.kind, payload = merged, reason = res.appliedRules.joinToString("；").ifBlank { "两侧内容已合并" })
                upserts++
                dataVolume += merged.contentFingerprint().length
            }
        }

        // The arguments are positional, so they must follow SyncPlanStats' constructor order. The
        // first six are group sizes from diff, the rest are the loop counters, and the conflict
        // count comes from the Conflict actions.
        val stats = SyncPlanStats(
            diff.localOnly.size,
            diff.remoteOnly.size,
            diff.localChanged.size,
            diff.remoteChanged.size,
            diff.bothChanged.size,
            diff.identical.size,
            upserts,
            deletes,
            unresolved,
            actions.count { it.kind == SyncActionKind.Conflict },
            toRemote,
            toLocal,
            dataVolume,
        )
        return DeviceSyncPlan(
            localDeviceId = local.deviceId,
            remoteDeviceId = remote.deviceId,
            remoteDeviceName = remote.displayName,
            strategy = strategy,
            dryRun = dryRun,
            actions = actions,
            conflicts = conflicts,
            stats = stats,
            createdAt = createdAt,
        )
    }

    /**
     * 把计划中可自动执行的动作物化成“要写入/删除的记录集合”。
     *
     * 本函数不碰 UI，只产出结果集合，方便调用方逐条执行。
     * 冲突动作不会被写入；试运行计划或仍有 [DeviceSyncPlan.hasConflicts] 时，返回 errors 阻止执行。
     */
    fun applyToLocal(plan: DeviceSyncPlan, localRecords: List<SyncRecord>): ApplyResult {
        // The dry-run check comes first, so a dry-run plan reports that error even when it also
        // has conflicts.
        if (plan.dryRun) return ApplyResult(errors = listOf("试运行计划不会写入任何数据"))
        if (plan.hasConflicts) return ApplyResult(errors = listOf("仍有 ${plan.conflicts.size} 处冲突未解决"))

        val upserts = ArrayList<SyncRecord>()
        val deletes = ArrayList<SyncRecord>()
        for (a in plan.actions) {
            // A null payload marks a Conflict action, so it writes nothing.
            val payload = a.payload ?: continue
            // ToRemote actions are left for the peer and produce nothing here.
            val affectsLocal = a.direction == SyncActionDirection.ToLocal ||
                a.direction == SyncActionDirection.Both
            when (a.kind) {
                SyncActionKind.Upsert -> { if (affectsLocal) upserts += payload }
                // Deletes are passed on whether or not the id exists in localRecords.
                SyncActionKind.Delete -> { if (affectsLocal) deletes += payload }
                else -> Unit
            }
        }
        // Upserts are split by whether the id already exists here. Example: local ids {a, b} and
        // upserts a and c give writes [c] and updates [a].
        val localIds = localRecords.map { it.id }.toSet()
        val toInsert = upserts.filter { it.id !in localIds }
        val toUpdate = upserts.filter { it.id in localIds }
        return ApplyResult(
            writes = toInsert,
            updates = toUpdate,
            deletes = deletes,
            errors = emptyList(),
        )
    }

    /** 结果集合：本机需要新增、更新、删除的记录。 */
    data class ApplyResult(
        val writes: List<SyncRecord> = emptyList(),
        val updates: List<SyncRecord> = emptyList(),
        val deletes: List<SyncRecord> = emptyList(),
        val errors: List<String> = emptyList(),
    ) {
        /**
         * The count covers only the three record lists; errors are not counted.
         */
        val changedCount: Int get() = writes.size + updates.size + deletes.size
    }

    /** 判断两条记录的同步内容是否完全一致（只比较类型、删除标记与字段）。 */
    fun sameContent(a: SyncRecord, b: SyncRecord): Boolean =
        a.kind == b.kind && a.deleted == b.deleted && a.fields == b.fields
}
