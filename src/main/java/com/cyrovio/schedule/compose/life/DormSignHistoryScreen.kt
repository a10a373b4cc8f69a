/*
 * Renders the evening dorm sign-in history from a list of records the caller supplies. The only
 * local state is the selected month. Month keys, the month-filtered list, month groups and the
 * abnormal subset are derived from the records and that month inside remember blocks, so they are
 * recomputed only when their inputs change. The screen shows a loading, error or empty state, or
 * else a summary head, an abnormal-records card, month filter chips and one card per month
 * followed by its record rows. Make-up taps are only reported through onMakeUp, and the records
 * themselves are never changed here.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import java.time.LocalDate

/**
 * 晚寝签到历史
 *
 * 顶部概览：签到率、连续、异常；异常提醒卡（含补签）；按月筛选 + 签到记录列表（状态徽标 + 补签按钮）。
 */
@Composable
fun DormSignHistoryScreen(
    records: List<DormSignRecord>,
    onMakeUp: (DormSignRecord) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // This state is not keyed to records. If a new list no longer contains the selected month,
    // filtered and grouped become empty and the empty-month card is shown.
    var selectedMonth by remember { mutableStateOf<String?>(null) } // null = 全部
    val bottomPadding = DsInset.bottomFloatingPadding(16.dp)

    // Month strings are sorted as text in descending order. This matches calendar order only for
    // zero-padded keys: "2024-10" sorts before "2024-09", but "2024-9" would sort before
    // "2024-10".
    val monthKeys = remember(records) { records.map { it.month }.distinct().sortedDescending() }
    // Recomputed whenever the records or the chip selection change. A null selection passes the
    // full list through unchanged.
    val filtered = remember(records, selectedMonth) {
        if (selectedMonth == null) records else records.filter { it.month == selectedMonth }
    }
    // The descending comparator puts the newest month card first, whatever order the records
    // arrive in.
    val grouped = remember(filtered) {
        filtered.groupBy { it.month }.toSortedMap(compareByDescending { it })
    }
    // Built from filtered, so the reminder card follows the chosen month. The head's
    // abnormalCount, by contrast, counts every record.
    val abnormal = remember(filtered) { filtered.filter { it.abnormal } }

    LifeScreenScaffold(
        title = "晚寝签到历史",
        onBack = { onBack?.invoke() },
        modifier = modifier,
        subtitle = "共 ${records.size} 条记录",
        actions = {
            if (onRefresh != null) LifeActionButton("刷新", onRefresh, tone = LifeButtonTone.Neutral)
        },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // The branches are checked in order: loading beats error, and error beats empty. Each
            // branch adds the bottom spacer and then returns from the Column lambda, so nothing
            // below it is drawn.
            when {
                isLoading -> {
                    LifeLoadingState(message = "正在加载签到历史…")
                    Spacer(Modifier.height(bottomPadding))
                    return@Column
                }
                errorMessage != null -> {
                    LifeErrorState(title = "加载签到历史失败", message = errorMessage, onRetry = onRetry)
                    Spacer(Modifier.height(bottomPadding))
                    return@Column
                }
                records.isEmpty() -> {
                    LifeCard {
                        LifeEmptyState(title = "暂无签到历史", message = "还没有晚寝签到记录，签到后这里会自动生成。")
                    }
                    Spacer(Modifier.height(bottomPadding))
                    return@Column
                }
            }

            // The overview is computed over all records, not the filtered ones, so it stays the
            // same when the chip changes. Both SIGNED and MAKE_UP count as signed. For example, 17
            // such records out of 20 give a rate of 0.85.
            val signedCount = records.count { it.status == DormSignStatus.SIGNED || it.status == DormSignStatus.MAKE_UP }
            val rate = if (records.isEmpty()) 0f else signedCount.toFloat() / records.size
            // The streak counts consecutive calendar days without a MISSING record, computed
            // across every month.
            val streak = longestStreak(records)
            val abnormalCount = records.count { it.abnormal }

            LifeStatHead(
                label = "签到概览",
                value = formatLifePercent(rate),
                unit = "签到率",
                note = "共 ${records.size} 条记录，其中 $signedCount 条已签到",
                metrics = listOf(
                    LifeMetric(label = "最长连续", value = "$streak", caption = "天"),
                    LifeMetric(label = "异常", value = "$abnormalCount", caption = "条"),
                ),
            )

            // The card appears only when the current filter contains abnormal records.
            if (abnormal.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                LifeCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DsText(
                            "异常提醒",
                            DsType.body.copy(color = DsColor.warningText, fontWeight = FontWeight.W700),
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                        )
                        DsBadge("${abnormal.size} 条", DsBadgeKind.Warning)
                    }
                    Spacer(Modifier.height(6.dp))
                    DsText("以下日期存在缺卡、早签或晚归，及时补签可避免影响晚寝考核。", DsType.helper, maxLines = 3)
                    Spacer(Modifier.height(8.dp))
                    // Only the first five abnormal records are listed, in filtered order. Each one
                    // offers make-up only when its canMakeUp is true.
                    abnormal.take(5).forEach { record ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            DsText(record.date, DsType.helper.copy(color = DsColor.textBody), modifier = Modifier.width(96.dp), maxLines = 1)
                            DsText(record.status.label, DsType.badge.copy(color = DsColor.warningText), modifier = Modifier.weight(1f), maxLines = 1)
                            if (record.canMakeUp) {
                                LifeActionButton("补签", { onMakeUp(record) }, tone = LifeButtonTone.Error)
                            }
                        }
                    }
                    // The rest are counted, not listed. For example, 8 abnormal records show five
                    // rows plus "另有 3 条".
                    if (abnormal.size > 5) {
                        Spacer(Modifier.height(4.dp))
                        DsText("另有 ${abnormal.size - 5} 条异常记录，见下方月份明细。", DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 2)
                    }
                }
            }

            LifeSectionHeader(title = "签到记录", hint = "按月归档", description = "${monthKeys.size} 个月")

            // Index 0 is "全部", and index i maps to monthKeys[i - 1]. The callback below relies on
            // the same offset.
            val tabLabels = listOf("全部") + monthKeys.map { formatMonthLabel(it) }
            // Reverse of that mapping. With keys ["2024-10", "2024-09"], selecting "2024-09" gives
            // index 2. A month missing from the keys gives indexOf -1, so the index becomes 0.
            val selectedIndex = if (selectedMonth == null) 0 else monthKeys.indexOf(selectedMonth) + 1
            LifeFilterChips(tabLabels, selectedIndex, { idx ->
                selectedMonth = if (idx == 0) null else monthKeys[idx - 1]
            })
            Spacer(Modifier.height(8.dp))

            // Records were already checked to be non-empty above, so this branch is reached only
            // when the selected month matches no record.
            if (grouped.isEmpty()) {
                LifeCard { LifeEmptyState(title = "本月暂无记录", message = "该月份还没有签到记录。") }
            } else {
                grouped.forEach { (month, monthRecords) ->
                    val mSigned = monthRecords.count { it.status == DormSignStatus.SIGNED || it.status == DormSignStatus.MAKE_UP }
                    // Per-month rate uses the same signed rule as the overview. The bar turns
                    // success-coloured at 0.9 or above, so 27 signed out of 30 qualifies.
                    val mRate = if (monthRecords.isEmpty()) 0f else mSigned.toFloat() / monthRecords.size
                    LifeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            DsText(formatMonthLabel(month), DsType.rowTitle, modifier = Modifier.weight(1f), maxLines = 1)
                            DsBadge(formatLifePercent(mRate), DsBadgeKind.Primary)
                        }
                        Spacer(Modifier.height(4.dp))
                        DsText(
                            "签到 $mSigned / ${monthRecords.size} 天 · 连续 ${longestStreak(monthRecords)} 天",
                            DsType.helper,
                            maxLines = 2,
                        )
                        Spacer(Modifier.height(10.dp))
                        val barColor = if (mRate >= 0.9f) DsColor.success else DsColor.primary
                        LifeProgressBar(progress = mRate, tint = barColor)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Rows within a month are sorted newest first, comparing the date strings as
                    // text.
                    monthRecords.sortedByDescending { it.date }.forEach { record ->
                        DormSignRecordRow(record, onMakeUp = { onMakeUp(record) })
                        Spacer(Modifier.height(6.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
            Spacer(Modifier.height(bottomPadding))
        }
    }
}

@Composable
private fun DormSignRecordRow(record: DormSignRecord, onMakeUp: () -> Unit) {
    // The when covers the five statuses used here. EARLY and LATE share the warning kind, and
    // statusTint below groups them the same way for colours.
    val badgeKind = when (record.status) {
        DormSignStatus.SIGNED -> DsBadgeKind.Success
        DormSignStatus.MAKE_UP -> DsBadgeKind.Info
        DormSignStatus.MISSING -> DsBadgeKind.Error
        DormSignStatus.EARLY, DormSignStatus.LATE -> DsBadgeKind.Warning
    }
    LifeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(statusTint(record.status).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the text after the last '-', so "2024-10-05" becomes "05". A date without
                // '-' shows "—".
                DsText(
                    record.date.substringAfterLast('-', "—"),
                    DsType.badge.copy(color = statusTint(record.status), fontSize = 13.sp),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        record.date,
                        DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    DsBadge(record.status.label, badgeKind)
                }
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        if (record.time.isEmpty()) "未记录时间" else record.time,
                        DsType.helper,
                        maxLines = 1,
                    )
                    if (record.note.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        // A weight with fill = false lets a long note shrink to the space that is
                        // left and be cut at one line. A short note is not stretched.
                        DsText(record.note, DsType.badge.copy(color = DsColor.textPlaceholder), modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                    }
                }
            }
            // The trailing make-up button appears only when canMakeUp is true; this function does
            // not check the status itself.
            if (record.canMakeUp) {
                Spacer(Modifier.width(8.dp))
                LifeActionButton("补签", onMakeUp, tone = LifeButtonTone.Error)
            }
        }
    }
}

@Composable private fun statusTint(status: DormSignStatus): Color = when (status) {
    DormSignStatus.SIGNED -> DsColor.success
    DormSignStatus.MAKE_UP -> DsColor.info
    DormSignStatus.MISSING -> DsColor.error
    DormSignStatus.EARLY, DormSignStatus.LATE -> DsColor.warning
}

/** 计算一组记录中的最长连续签到天数（相邻自然日、且非缺卡） */
private fun longestStreak(records: List<DormSignRecord>): Int {
    // MISSING records are dropped, and any other status (EARLY, LATE, MAKE_UP or SIGNED) keeps the
    // chain going. Dates are deduplicated so two records on one day count once. Sorting them as
    // text is chronological for ISO yyyy-MM-dd strings.
    val days = records.filter { it.status != DormSignStatus.MISSING }
        .map { it.date }
        .distinct()
        .sorted()
    var best = 0
    var cur = 0
    var prev: LocalDate? = null
    for (d in days) {
        // LocalDate.parse accepts only ISO yyyy-MM-dd. runCatching turns a parse exception into
        // null.
        val date = runCatching { LocalDate.parse(d) }.getOrNull()
        if (date == null) {
            // 无法解析的日期会中断连续计数
            prev = null
            cur = 0
            continue
        }
        // A day extends the run only when it is exactly one day after the previous parsed date.
        // For example, 10-01, 10-02, 10-04 give runs of 1, 2 and 1, so the best is 2. An empty
        // list returns 0.
        cur = if (prev != null && prev.plusDays(1) == date) cur + 1 else 1
        if (cur > best) best = cur
        prev = date
    }
    return best
}

/**
 * Turns "2024-09" into "2024 年 9 月" by dropping the leading zero through toIntOrNull. A
 * non-numeric month part is kept as written, input with no '-' is returned unchanged, and any
 * parts after the second are ignored.
 */
private fun formatMonthLabel(month: String): String {
    val parts = month.split("-")
    if (parts.size < 2) return month
    val m: Any = parts[1].toIntOrNull() ?: parts[1]
    return "${parts[0]} 年 ${m} 月"
}
