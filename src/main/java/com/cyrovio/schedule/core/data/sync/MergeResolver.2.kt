package com.cyrovio.schedule.core.data.sync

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
        local.updatedAt > remote.updatedAt
    } else {
        local.revision >= remote.revision
    }
    val isLocalWins = strategy == MergeStrategy.LocalWins
    val isRemoteWins = strategy == MergeStrategy.RemoteWins

    // Manual（手动逐个确认）：一侧为空时取有值的一侧，两侧都空时留空；两侧都有值时一律交给你确认。
    if (strategy == MergeStrategy.Manual) {
        // When both sides are empty the local form is kept, so null stays null and "" stays "".
        if (lv.isNullOrEmpty() && rv.isNullOrEmpty()) return FieldVerdict.Value(lv, reason = "两侧都为空")
        if (lv.isNullOrEmpty()) return FieldVerdict.Value(
            rv, reason = "本机为空，取对方",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote,
        )
        if (rv.isNullOrEmpty()) return FieldVerdict.Value(
            lv, reason = "对方为空，取本机",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal,
        )
        // 两侧都有值：以 NewestWins 下的判定作为推荐项，但仍让你亲自确认。
        val baseline = decide(local, remote, field, lv, rv, policy, MergeStrategy.NewestWins)
        // A Conflict baseline is not consulted; the recommendation then falls back to whichever
        // side is newer.
        val recommended = when (baseline) {
            is FieldVerdict.Value -> baseline.recommended
            is FieldVerdict.Conflict -> if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote
        }
        return FieldVerdict.Conflict(
            "手动模式：需要你确认保留哪一侧（推荐：${recommended.label}）",
            recommended = recommended,
        )
    }

    // Only TimestampNewest consults LocalWins/RemoteWins. Every other policy ignores the overall
    // strategy unless it is Manual.
    return when (policy) {
        // ── 固定取一侧，不征求意见 ──
        FieldPolicy.PreferLocal -> FieldVerdict.Value(lv, reason = "策略固定取本机")
        FieldPolicy.PreferRemote -> FieldVerdict.Value(rv, reason = "策略固定取对方")

        // ── 整体策略优先；否则以更改较新的那一侧为准 ──
        FieldPolicy.TimestampNewest -> when {
            isLocalWins -> FieldVerdict.Value(lv, reason = "整体策略：以本机为准")
            isRemoteWins -> FieldVerdict.Value(rv, reason = "整体策略：以对方为准")
            else -> {
                val chosen = if (localIsNewer) lv else rv
                val automatic = if (local.updatedAt != remote.updatedAt) {
                    "按修改时间取${if (localIsNewer) "本机" else "对方"}（本机 ${local.updatedAt} / 对方 ${remote.updatedAt}）"
                } else {
                    "修改时间相同，按修订号取${if (localIsNewer) "本机" else "对方"}"
                }
                FieldVerdict.Value(
                    chosen,
                    reason = automatic,
                    conflictKind = MergeConflictKind.ValueDiffers,
                    recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                )
            }
        }

        // ── 一侧填补另一侧 ──
        FieldPolicy.PreferNonEmpty -> when {
            lv.isNullOrEmpty() && rv.isNullOrEmpty() -> FieldVerdict.Value(lv, reason = "两侧都为空")
            // 一侧为空、另一侧有值：有值的填补空缺，不征求意见，只标注缺字段。
            lv.isNullOrEmpty() -> FieldVerdict.Value(
                rv, reason = "本机为空，取对方",
                conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote,
            )
            rv.isNullOrEmpty() -> FieldVerdict.Value(
                lv, reason = "对方为空，取本机",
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
                l.isEmpty() -> FieldVerdict.Value(rv, reason = "本机为空，取对方",
                    conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
                r.isEmpty() -> FieldVerdict.Value(lv, reason = "对方为空，取本机",
                    conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
                // The l != r guards let identical text reach the "内容一致" branch instead of being
                // marked as differing. Containment is by substring, so "abc" against "b" keeps
                // "abc".
                l.contains(r) && l != r -> FieldVerdict.Value(lv, reason = "本机已包含对方内容，取更完整的一侧",
                    conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepLocal)
                r.contains(l) && l != r -> FieldVerdict.Value(rv, reason = "对方已包含本机内容，取更完整的一侧",
                    conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepRemote)
                l == r -> FieldVerdict.Value(lv, reason = "内容一致")
                else -> FieldVerdict.Conflict("两侧内容互不包含，需要你决定保留哪一条",
                    recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
            }
        }

        // ── 整数集合：自动取并集 ──
        FieldPolicy.NumericSetUnion -> {
            val ls = parseIntSet(lv)
            val rs = parseIntSet(rv)
            when {
                // parseIntSet yields null only for null input or a non-integer part. An empty
                // string parses as the empty set and takes the union branch instead.
                ls == null || rs == null -> when {
                    lv.isNullOrEmpty() -> FieldVerdict.Value(rv, reason = "本机为空，取对方",
                        conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
                    rv.isNullOrEmpty() -> FieldVerdict.Value(lv, reason = "对方为空，取本机",
                        conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
                    else -> FieldVerdict.Conflict("两侧的集合格式无法解析",
                        recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
                }
                else -> {
                    // The union is deduplicated, sorted ascending and joined with "," and no
                    // spaces, e.g. "3,1" plus "2,3" gives "1,2,3".
                    val union = (ls + rs).sorted().joinToString(",")
                    // Matching is against the raw text, so a side counts as already containing the
                    // other only when it is already in this sorted form. For example, "2,1"
                    // against "1" yields the new value "1,2" with KeepBoth.
                    when (union) {
                        lv -> FieldVerdict.Value(lv, reason = "本机已包含对方的周次", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepLocal)
                        rv -> FieldVerdict.Value(rv, reason = "对方已包含本机的周次", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepRemote)
                        else -> FieldVerdict.Value(union, reason = "周次取并集（$union）", conflictKind = MergeConflictKind.ValueDiffers, recommended = FieldChoice.KeepBoth)
                    }
                }
            }
        }

        // ── 数值取大/取小；两侧都不是数字时请示 ──
        FieldPolicy.NumericMax -> numericVerdict(lv, rv, localIsNewer, takeMax = true)
        FieldPolicy.NumericMin -> numericVerdict(lv, rv, localIsNewer, takeMax = false)

        // ── 必须手动：总是请示 ──
        FieldPolicy.ManualOnly -> FieldVerdict.Conflict(
            "该字段必须由你选择保留哪一侧",
            recommended = if (localIsNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
        )
    }
}

private fun numericVerdict(lv: String?, rv: String?, localNewer: Boolean, takeMax: Boolean): FieldVerdict {
    // Values are trimmed and parsed as Double, so "2" and " 2.0 " compare as equal numbers.
    val ld = lv?.trim()?.toDoubleOrNull()
    val rd = rv?.trim()?.toDoubleOrNull()
    return when {
        ld != null && rd != null -> when {
            // Equal values keep the local text unchanged.
            ld == rd -> FieldVerdict.Value(lv, reason = "数值相同")
            else -> {
                val pickLocal = if (takeMax) ld > rd else ld < rd
                val winner = if (pickLocal) lv else rv
                FieldVerdict.Value(
                    winner,
                    reason = if (takeMax) "取较大值（${maxOf(ld, rd)}）" else "取较小值（${minOf(ld, rd)}）",
                    conflictKind = MergeConflictKind.ValueDiffers,
                    recommended = if (pickLocal) FieldChoice.KeepLocal else FieldChoice.KeepRemote,
                )
            }
        }
        // This is reached when at least one side is not a number. An empty side then takes the
        // other side's text even if that text is not numeric.
        lv.isNullOrEmpty() -> FieldVerdict.Value(rv, reason = "本机为空，取对方",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepRemote)
        rv.isNullOrEmpty() -> FieldVerdict.Value(lv, reason = "对方为空，取本机",
            conflictKind = MergeConflictKind.FieldMissing, recommended = FieldChoice.KeepLocal)
        else -> FieldVerdict.Conflict("两侧都不是数字，需要手动选择",
            recommended = if (localNewer) FieldChoice.KeepLocal else FieldChoice.KeepRemote)
    }
}

/** 解析 "1,2,3" → 集合；空串 → 空集；格式非法 → null。 */
private fun parseIntSet(text: String?): Set<Int>? {
    if (text == null) return null
    val parts = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.isEmpty()) return emptySet()
    // The return inside map exits parseIntSet itself, so one non-integer part makes the whole
    // result null. Empty parts, as in "1,,2", are skipped and duplicates collapse.
    val ints = parts.map { it.toIntOrNull() ?: return null }
    return ints.toSet()
}

/** 冲突处理"两个都要"时把两侧拼起来。 */
internal fun joinBoth(local: String?, remote: String?): String? {
    val l = local.orEmpty()
    val r = remote.orEmpty()
    return when {
        // When both sides are empty the result is null rather than "".
        l.isEmpty() -> r.ifEmpty { null }
        r.isEmpty() -> l
        l == r -> l
        else -> {
            // 两侧都是整数集合时取并集并用 "," 拼，否则用 " / " 拼
            val ls = parseIntSet(l)
            val rs = parseIntSet(r)
            // "1,2" and "2,3" give "1,2,3"; "a" and "b" give "a / b".
            if (ls != null && rs != null) (ls + rs).sorted().joinToString(",")
            else "$l / $r"
        }
    }
}
