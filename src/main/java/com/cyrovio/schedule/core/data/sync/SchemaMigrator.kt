/*
 * Provides helpers that rewrite time windows and week specs, and a migration engine that moves
 * table data along a chain of steps keyed by their starting version. Planning walks that chain
 * forward one step at a time, or backward through `revert` functions. It turns missing links,
 * missing reverts, destructive steps and lossy reverts into a reason or warnings. Forward
 * migration checks the plan, blocks destructive steps unless allowed, applies each step, and on
 * any exception returns the pre-migration tables. A successful run returns the new tables with
 * per-step row deltas, per-table diffs and, optionally, a RollbackPoint built from the starting
 * tables. The default chain's steps reuse the time and week helpers.
 */
package com.cyrovio.schedule.core.data.sync

/** Splits a time window into its start and end parts. Handles `a-b`, `a~b`, `a—b`. */
fun splitTimeWindow(value: String): Pair<String, String> {
    val trimmed = value.trim()
    // Split at the first hyphen, tilde or em dash, whichever comes first.
    val sepIndex = trimmed.indexOfFirst { it == '-' || it == '~' || it == '—' }
    // With no separator (index -1), or a separator at index 0, the whole trimmed value becomes the
    // start and the end is empty; for example "-9:00" gives ("-9:00", "").
    if (sepIndex <= 0) return trimmed to ""
    // For "8:00 ~ 9:40" the separator is at index 5 and both halves are trimmed, giving ("8:00",
    // "9:40").
    return trimmed.substring(0, sepIndex).trim() to trimmed.substring(sepIndex + 1).trim()
}

fun expandWeeksInRow(row: Map<String, String>): Map<String, String> {
    val weeks = row["weeks"]
    // Rows without a weeks value, or without a hyphen in it, are returned as the same instance.
    if (weeks == null || !weeks.contains('-')) return row
    val expanded = expandWeekSpec(weeks)
    // Comparing with the original keeps the input row when expansion changes nothing; "1-3,5" does
    // not parse as a range, so that row is kept as is.
    return if (expanded == weeks) row else LinkedHashMap(row).also { it["weeks"] = expanded }
}

fun compressWeeksInRow(row: Map<String, String>): Map<String, String> {
    // Unlike expansion, any row with a weeks value is passed to compression, even a single number.
    val weeks = row["weeks"] ?: return row
    val compressed = compressWeekSpec(weeks)
    // "3,1,2" becomes "1-3" in a copied row, while "5" compresses to itself, so the original row
    // is returned.
    return if (compressed == weeks) row else LinkedHashMap(row).also { it["weeks"] = compressed }
}

/** `6-8` -> `6,7,8`. Anything other than a single ascending range is returned trimmed but otherwise unchanged. */
fun expandWeekSpec(spec: String): String {
    val t = spec.trim()
    if (!t.contains('-')) return t
    val parts = t.split('-')
    // Only one hyphen is accepted; "1-3-5" splits into three parts and comes back unchanged.
    if (parts.size != 2) return t
    val start = parts[0].trim().toIntOrNull() ?: return t
    val end = parts[1].trim().toIntOrNull() ?: return t
    // A descending range such as "8-6" is returned as written instead of being expanded.
    if (end < start) return t
    // "6-8" gives "6,7,8", and "5-5" gives "5".
    return (start..end).joinToString(",")
}

/**
 * `6,7,8` -> `6-8`. Entries that are not plain numbers are dropped; if none remain,
 * the trimmed spec is returned.
 */
fun compressWeekSpec(spec: String): String {
    // Parsing drops non-numeric entries, then removes duplicates and sorts, so "3,1,x,2,2" becomes
    // [1, 2, 3].
    val weeks = spec.split(',').mapNotNull { it.trim().toIntOrNull() }.distinct().sorted()
    if (weeks.isEmpty()) return spec.trim()
    val runs = mutableListOf<String>()
    var i = 0
    while (i < weeks.size) {
        var j = i
        // Extends j while the next sorted value is exactly one more, so j ends on the last week of
        // a consecutive run.
        while (j + 1 < weeks.size && weeks[j + 1] == weeks[j] + 1) j++
        runs += if (j == i) weeks[i].toString() else "${weeks[i]}-${weeks[j]}"
        // Restarts after the run just emitted; a run of one week is written as a single number.
        i = j + 1
    }
    // Tracing [1, 2, 3, 5] gives runs "1-3" and "5", joined as "1-3,5".
    return runs.joinToString(",")
}

/**
 * Schema 版本迁移引擎（无 IO）。
 *
 * 一个步骤把版本 `from` 升到 `to`，由纯函数 [SchemaMigrationStep.apply] 描述对表数据的变换；
 * `revert` 是可选的逆向变换（用于回退）。本引擎不做持久化——调用方决定何时存、存到哪。
 *
 * 关键语义：
 * - **单调链**：步骤必须首尾衔接（to == 下一步 from），[isCompatible] 用它判兼容性。
 * - **向前**：从当前版本迁到目标版本，逐步应用。
 * - **向后**：只有全部步骤都带 `revert` 时才能回退；否则拒绝（[MigrationPlan.reachable] = false）。
 * - **破坏性**：任何一步 `destructive` 时，未显式 `allowDestructive` 一律不执行（Blocked）。
 * - **备份回退**：迁移成功时可附带 [RollbackPoint]（迁移前表数据快照），之后可凭它用 [restore] 恢复。
 */
class SchemaMigrator(val steps: List<SchemaMigrationStep>) {

    /** 链上能到达的最高版本（决定当前最新 schema）。无步骤时为 0。 */
    val currentVersion: Int = steps.maxOfOrNull { it.to } ?: 0

    /** 链上出现过的最低起点。无步骤时为 0。 */
    val oldestVersion: Int = steps.minOfOrNull { it.from } ?: 0

    /**
     * associateBy keeps the last step for a repeated `from`, so if two steps start at the same
     * version, every walk uses only the later one in the list.
     */
    private val byFrom: Map<Int, SchemaMigrationStep> = steps.associateBy { it.from }

    /** 给定 from（= 当前版本）的步骤，未链接返回 null。 */
    fun stepFrom(version: Int): SchemaMigrationStep? = byFrom[version]

    /** 按 from、再按 to 升序排列的步骤。 */
    fun chain(): List<SchemaMigrationStep> =
        steps.sortedWith(compareBy({ it.from }, { it.to }))

    /**
     * 来源 [sourceVersion] 能否迁到 [targetVersion]。
     *
     * 两端都不得高于 [currentVersion]，且需存在从来源向前走到目标的连续链路。
     */
    fun isCompatible(sourceVersion: Int, targetVersion: Int = currentVersion): Boolean {
        // Either end above the chain's highest `to` is rejected before any walk; a source below
        // the chain can only pass when it equals the target.
        if (sourceVersion > currentVersion || targetVersion > currentVersion) return false
        return reachable(sourceVersion, targetVersion)
    }

    /** 是否存在向前链使 from 能走到 to（from ≤ to）。 */
    fun reachable(from: Int, to: Int): Boolean {
        // Equal versions count as reachable even if no step touches them.
        if (from == to) return true
        if (from > to) return false
        var cur = from
        while (cur < to) {
            // Each hop follows the step that starts at the current version; on the default chain,
            // 2 → 5 visits 2→3, 3→4 and 4→5.
            val step = byFrom[cur] ?: return false
            cur = step.to
        }
        // A step that jumps past `to` ends the loop with cur above it, so with a step 1→3 the call
        // reachable(1, 2) is false.
        return cur == to
    }

    /**
     * 规划 from → to 的迁移；from > to 时规划回退。
     */
    fun plan(from: Int, to: Int, allowDestructive: Boolean = false): MigrationPlan {
        if (from == to) {
            // Equal versions give an empty, reachable plan with no reason.
            return MigrationPlan(from, to, emptyList(), reachable = true, reason = null)
        }
        if (from > to) {
            // A null result means some version on the way down has no step ending there, or that
            // step has no `revert`.
            val back = reverseSteps(from, to)
                ?: return MigrationPlan(from, to, isRollback = true, reachable = false,
                    reason = "缺少逆向迁移步骤，无法从 v$from 回退到 v$to")
            val lossy = back.filter { it.lossyRollback }
            return MigrationPlan(from, to, back, isRollback = true, reachable = true,
                warnings = buildList {
                    // All lossy reverse steps are combined into one warning line.
                    if (lossy.isNotEmpty()) add("回退会丢失部分信息：" + lossy.joinToString("、") { it.summary })
                })
        }

        val chain = forwardSteps(from, to)
        if (chain == null) {
            return MigrationPlan(from, to, reachable = false,
                reason = "schema 版本断层：v$from → v$to 之间缺迁移步骤")
        }
        // Destructive steps only add a warning here; the plan stays reachable, and blocking is
        // left to migrate.
        val destructive = chain.filter { it.destructive }
        val warns = mutableListOf<String>()
        if (destructive.isNotEmpty()) {
            warns += "以下改动会丢弃数据：" + destructive.joinToString("、") { it.summary }
        }
        // Each lossy step adds its own warning; on the default chain, planning 1 → 5 gives three
        // warnings, for steps 1→2, 2→3 and 4→5.
        chain.filter { it.lossyRollback }.forEach { warns += "该步骤回退有损：${it.summary}" }
        return MigrationPlan(from, to, chain, destructive, reachable = true, warnings = warns)
    }

    /**
     * 把 [tables] 从 [from] 迁到 [to]。
     *
     * - 不可达 → 失败报告，表原样返回。
     * - 破坏性且未 [allowDestructive] → 阻断（Blocked），表原样返回。
     * - 否则逐步应用（from > to 时改走逆向回退），[captureRollbackPoint] 决定是否抓备份。
     * - 任一步抛异常 → [MigrationStatus.Failed]，表回到迁移前快照。
     */
    fun migrate(
        from: Int,
        to: Int,
        tables: SchemaTables,
        allowDestructive: Boolean = false,
        captureRollbackPoint: Boolean = true,
        now: Long = 0L,
    ): MigrationResult {
        // Backward requests go to rollback, which takes no allowDestructive or
        // captureRollbackPoint, so those arguments have no effect there.
        if (from > to) return rollback(from, to, tables, now)

        // The plan is built without allowDestructive; destructive steps are checked and blocked
        // below.
        val plan = plan(from, to)
        if (!plan.reachable) {
            // The input tables are returned unchanged, with the plan's reason as the only error
            // and no step reports.
            return MigrationResult(
                status = MigrationStatus.Failed, tables = tables,
                report = MigrationReport("mig-failed", from, to, MigrationOutcome.Failed,
                    errors = listOf(plan.reason ?: "不可达"), startedAt = now, finishedAt = now),
            )
        }
        if (plan.isNoop) {
            // No steps run, so the input tables are returned with a Skipped outcome and an empty
            // step list.
            return MigrationResult(
                status = MigrationStatus.Noop, tables = tables,
                report = MigrationReport("mig-noop", from, to, MigrationOutcome.Skipped,
                    emptyList(), startedAt = now, finishedAt = now),
            )
        }

        // 阻断：有破坏性步骤却未授权
        val destructive = plan.steps.filter { it.destructive }
        if (destructive.isNotEmpty() && !allowDestructive) {
            // Every planned step is listed with a row delta of 0 because none of them ran.
            val steps = plan.steps.map { it.toStepReport(0) }
            return MigrationResult(
                status = MigrationStatus.Blocked, tables = tables,
                report = MigrationReport("mig-blocked", from, to, MigrationOutcome.Blocked,
                    steps, errors = listOf(
                        "存在破坏性变更，需要确认：" + destructive.joinToString("、") { it.summary }),
                    startedAt = now, finishedAt = now),
            )
        }

        // 在迁移前快照上逐步应用，失败时返回该快照
        val before = tables.copy()
        // Steps run on `before`, and `before` is what the failure path returns, so callers get
        // tables in their pre-migration state.
        var current = before
        val stepReports = mutableListOf<MigrationStepReport>()
        var applied = from
        for (step in plan.steps) {
            val beforeStep = current.rowCount()
            try {
                // Each step receives the output of the previous step, so the order of the steps
                // matters.
                current = step.apply.invoke(current)
            } catch (e: Exception) {
                // Stops at the first exception; only steps that finished before it appear in the
                // report, and later steps never run.
                return MigrationResult(
                    status = MigrationStatus.Failed, tables = before,
                    report = MigrationReport("mig-error", from, to, MigrationOutcome.Failed,
                        stepReports,
                        errors = listOf("步骤 ${step.id} 执行失败：${e.message ?: e.javaClass.simpleName}"),
                        startedAt = now, finishedAt = now),
                )
            }
            // Records the row change made by this step; a step that takes a table from 10 to 12
            // rows is reported as +2.
            stepReports += step.toStepReport(current.rowCount() - beforeStep)
            // Tracks the last version reached, which the report gives as toVersion.
            applied = step.to
        }

        // 迁移前快照作为回退点
        val rollbackPoint = if (captureRollbackPoint) {
            // The id combines the source version and the pre-migration row count, so two snapshots
            // of the same version and size share an id, and RollbackPointStore.put would replace
            // the earlier one.
            RollbackPoint("rbp-$from-${before.rowCount()}", now, from, before.toMap())
        } else null

        // On success, the report carries plan warnings and a per-table diff of the starting tables
        // against the final ones.
        return MigrationResult(
            status = MigrationStatus.Applied,
            tables = current,
            report = MigrationReport(
                id = "mig-$from-$to", fromVersion = from, toVersion = applied,
                outcome = MigrationOutcome.Applied, steps = stepReports,
                tableDiffs = diffTables(before, current), warnings = plan.warnings,
                rollbackPoint = rollbackPoint, startedAt = now, finishedAt = now,
            ),
        )
    }

    /**
     * 把 [tables] 从 [from] 回退到 [targetVersion]（逆向迁移）。
     *
     * 全部步骤都带 `revert` 才能做；否则拒绝。逐步逆向应用，任一步缺少逆向操作则整体失败。
     */
    fun rollback(from: Int, targetVersion: Int, tables: SchemaTables, now: Long = 0L): MigrationResult {
        val plan = plan(from, targetVersion)
        // Fails when any version on the way down lacks a linked step or a `revert`; the input
        // tables are returned.
        if (!plan.reachable) {
            return MigrationResult(MigrationStatus.Failed, tables,
                MigrationReport("rb-failed", from, targetVersion, MigrationOutcome.Failed,
                    errors = listOf(plan.reason ?: "无法回退"), startedAt = now, finishedAt = now))
        }
        if (plan.isNoop) {
            return MigrationResult(MigrationStatus.Noop, tables,
                MigrationReport("rb-noop", from, targetVersion, MigrationOutcome.Skipped,
                    startedAt = now, finishedAt = now))
        }

        val base = tables.copy()
        var current = base
        val stepReports = mutableListOf<MigrationStepReport>()
        for (step in plan.steps) {
            // A step without `revert` returns the untouched base tables with a Failed report.
            val revert = step.revert
                ?: return MigrationResult(MigrationStatus.Failed, base,
                    MigrationReport("rb-norevert", from, targetVersion, MigrationOutcome.Failed,
                        errors = listOf("步骤 ${step.id} 没有逆向操作，无法回退"),
                        startedAt = now, finishedAt = now))
            val before = current.rowCount()
            // Unlike migrate, a revert call is not wrapped in try, so an exception propagates to
            // the caller.
            current = revert(current)
            stepReports += step.toStepReport(current.rowCount() - before)
        }

        // The status is Applied and the outcome RolledBack; no rollback point is captured on this
        // path.
        return MigrationResult(
            status = MigrationStatus.Applied,
            tables = current,
            report = MigrationReport(
                id = "rb-$from-$targetVersion", fromVersion = from, toVersion = targetVersion,
                outcome = MigrationOutcome.RolledBack, steps = stepReports,
                tableDiffs = diffTables(base, current), warnings = plan.warnings,
                startedAt = now, finishedAt = now,
            ),
        )
    }

    /** 从 [point] 原样恢复表。 */
    fun restore(point: RollbackPoint): SchemaTables = SchemaTables.of(point.tables)

    // ---- 内部 ----------------------------------------------------------------

    private fun forwardSteps(from: Int, to: Int): List<SchemaMigrationStep>? {
        val list = mutableListOf<SchemaMigrationStep>()
        var cur = from
        while (cur < to) {
            val step = byFrom[cur] ?: return null
            list += step
            cur = step.to
        }
        // Returns a list only if the walk lands exactly on `to`; a step that overshoots yields
        // null, matching reachable.
        return if (cur == to) list else null
    }

    private fun reverseSteps(from: Int, to: Int): List<SchemaMigrationStep>? {
        val list = mutableListOf<SchemaMigrationStep>()
        var cur = from
        while (cur > to) {
            // Looks up the step starting one version below cur, so each backward hop covers
            // exactly one version; going from 4 to 2 collects 3→4, then 2→3.
            val stepTo = cur - 1
            val step = byFrom[stepTo] ?: return null
            // Any step without `revert` voids the whole path; on the default chain, the 5→6 step
            // makes every rollback from 6 fail.
            if (step.revert == null) return null
            list += step
            cur = step.from
        }
        return if (cur == to) list else null
    }

    private fun diffTables(before: SchemaTables, after: SchemaTables): List<TableDiff> {
        // Covers tables present on either side, in name order, so an added or dropped table still
        // gets a diff entry.
        val names = (before.names() + after.names()).sorted()
        return names.map { name ->
            val b = before.table(name)
            val a = after.table(name)
            val bKeys = b.map { rowKey(it) }
            val aKeys = a.map { rowKey(it) }
            // Rows are matched by rowKey; with before ids {a, b} and after ids {b, c}, where b
            // changed, the counts are 1 added, 1 removed, 1 updated and 1 common.
            TableDiff(
                table = name,
                before = b.size,
                after = a.size,
                added = aKeys.count { it !in bKeys },
                removed = bKeys.count { it !in aKeys },
                updated = a.count { row -> rowKey(row).let { k -> k in bKeys && b.firstOrNull { rowKey(it) == k } != row } },
                common = aKeys.count { it in bKeys },
            )
        }
    }

    /**
     * The key is `id`, then `key`, otherwise every entry joined in iteration order; an edited row
     * without id or key therefore counts as one removal plus one addition, not an update.
     */
    private fun rowKey(row: Map<String, String>): String =
        row["id"] ?: row["key"] ?: row.entries.joinToString("|") { "${it.key}=${it.value}" }

    /**
     * Builds the default five-step chain v1→v6 that the engine methods above walk.
     */
    companion object {
        /**
         * 当前单调链：6 个版本（v1→v6），覆盖常见演进形态——
         * 加列补默认、列拆分、列重命名、行扩展、破坏性删列（演示备份/阻断）。
         */
        fun default(): SchemaMigrator = SchemaMigrator(
            listOf(
                SchemaMigrationStep(
                    1, 2, "add-course-color", "课程补上颜色列（默认 0）",
                    lossyRollback = true,
                    apply = { it.withColumn("courses", "colorIndex", "0") },
                    revert = { it.droppingColumn("courses", "colorIndex") },
                ),
                SchemaMigrationStep(
                    2, 3, "split-course-time", "课程时间列拆成开始/结束两列",
                    lossyRollback = true,
                    apply = { tables ->
                        tables.transforming("courses") { row ->
                            val time = row["time"] ?: return@transforming row
                            // A value like "8:00-9:40" becomes startTime "8:00" and endTime
                            // "9:40"; rows without `time` are left as they are.
                            val (s, e) = splitTimeWindow(time)
                            // The copy keeps the other columns in order, drops `time` and appends
                            // the two new columns at the end.
                            LinkedHashMap(row).also {
                                it.remove("time"); it["startTime"] = s; it["endTime"] = e
                            }
                        }
                    },
                    revert = { tables ->
                        tables.transforming("courses") { row ->
                            val s = row["startTime"]; val e = row["endTime"]
                            // Rows that have neither split column are returned unchanged.
                            if (s == null && e == null) return@transforming row
                            LinkedHashMap(row).also {
                                it.remove("startTime"); it.remove("endTime")
                                // The halves are always rejoined with a hyphen, so "8:00~9:40"
                                // comes back as "8:00-9:40", and the original separator is not
                                // restored.
                                it["time"] = "$s-$e"
                            }
                        }
                    },
                ),
                SchemaMigrationStep(
                    3, 4, "rename-event-title", "日程标题列改名",
                    apply = { it.renamingColumn("events", "title", "name") },
                    revert = { it.renamingColumn("events", "name", "title") },
                ),
                SchemaMigrationStep(
                    4, 5, "expand-week-range", "周次区间展开成周次列表",
                    lossyRollback = true,
                    apply = { tables ->
                        tables.transforming("courses") { expandWeeksInRow(it) }
                            .transforming("events") { expandWeeksInRow(it) }
                    },
                    revert = { tables ->
                        tables.transforming("courses") { compressWeeksInRow(it) }
                            .transforming("events") { compressWeeksInRow(it) }
                    },
                ),
                SchemaMigrationStep(
                    5, 6, "drop-legacy-flags", "删除遗留标记列（旧字段，数据会丢）",
                    destructive = true,   // revert=null → 不可逆
                    apply = { it.droppingColumn("courses", "legacyFlag")
                        .droppingColumn("events", "legacyFlag") },
                    revert = null,
                ),
            ),
        )
    }
}
