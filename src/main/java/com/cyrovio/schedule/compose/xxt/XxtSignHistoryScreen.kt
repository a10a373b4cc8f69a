/*
 * Renders a sign-in history list and derives each record's outcome from its raw status text.
 * XxtSignHistoryScreen splits records into dated and undated ones and groups the dated ones by
 * month key. It computes this month's participation and success rate through xxtSignOutcome, then
 * lays everything out in one LazyColumn. XxtSignRecordRow draws each record and reuses
 * xxtSignOutcome with the two mapping functions, so a row's tint and its status badge always come
 * from the same outcome. The loading, error and empty states depend only on the loading flag, the
 * error text and whether records is empty.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

/**
 * Field names whose text xxtRawText reads from a record's raw data in xxtSignOutcome; the order in
 * which they are tried is decided by xxtRawText.
 */
private val SIGN_STATUS_KEYS = listOf(
    "status",
    "signStatus",
    "result",
    "state",
    "signResult",
    "resultDesc"
)

/**
 * Maps an outcome to the tint used for the row's date block and day number; keep it in step with
 * xxtSignOutcomeBadgeKind so colour and badge agree.
 */
@Composable
public fun xxtSignOutcomeTone(outcome: XxtSignOutcome): Color {
    return when (outcome) {
        XxtSignOutcome.Success -> DsColor.success
        XxtSignOutcome.Failed -> DsColor.error
        XxtSignOutcome.Missed -> DsColor.warning
        XxtSignOutcome.Unknown -> DsColor.textHelper
    }
}

/**
 * Badge kind paired with xxtSignOutcomeTone, one branch per outcome; Unknown falls back to
 * Neutral.
 */
public fun xxtSignOutcomeBadgeKind(outcome: XxtSignOutcome): DsBadgeKind {
    return when (outcome) {
        XxtSignOutcome.Success -> DsBadgeKind.Success
        XxtSignOutcome.Failed -> DsBadgeKind.Error
        XxtSignOutcome.Missed -> DsBadgeKind.Warning
        XxtSignOutcome.Unknown -> DsBadgeKind.Neutral
    }
}

@Composable
public fun XxtSignHistoryScreen(
    records: List<XxtNoticeItem>,
    loading: Boolean = false,
    error: String? = null,
    onOpenRecord: (XxtNoticeItem) -> Unit = {},
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // A single "now" is used both for the current-month key and as a fallback timestamp, so the
    // summary and the "本月" badge agree.
    val nowMillis = rememberXxtNow()
    // Records without a timestamp are kept apart. They never join a month group or the
    // current-month statistics, but they still count in records.size.
    val dated = records.filter { it.createdAtMillis != null }
    val undated = records.filter { it.createdAtMillis == null }
    // Newest first, so within each month group items keep descending time order.
    val sorted = dated.sortedByDescending { it.createdAtMillis ?: Long.MIN_VALUE }
    // Every group is created by getOrPut and then receives at least one item, so no group is ever
    // empty; the month loop below relies on this when it calls first().
    val grouped = linkedMapOf<String, MutableList<XxtNoticeItem>>()
    sorted.forEach { item ->
        val key = xxtMonthKey(item.createdAtMillis ?: nowMillis)
        grouped.getOrPut(key) { mutableListOf() }.add(item)
    }
    // Keys are sorted as strings in descending order, so month order follows how the key strings
    // produced by xxtMonthKey compare.
    val monthKeys = grouped.keys.sortedDescending()

    val currentMonthKey = xxtMonthKey(nowMillis)
    // Only records whose month key equals the current one count. For example, 4 such records with
    // 3 Success outcomes give participated 4, succeeded 3 and successRate 0.75.
    val currentMonthItems = grouped[currentMonthKey].orEmpty()
    val participated = currentMonthItems.size
    val succeeded = currentMonthItems.count { xxtSignOutcome(it) == XxtSignOutcome.Success }
    // Guards against division by zero: a month with no records shows 0% instead of NaN.
    val successRate = if (participated > 0) succeeded.toFloat() / participated else 0f

    XxtScreenFrame(modifier = modifier) {
        XxtRefreshBox(loading = loading, onRefresh = onRefresh) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 10.dp,
                    end = 16.dp,
                    bottom = xxtListBottomPadding()
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // When stale records are still on screen, the error appears as an inline banner
                // above them instead of replacing the list.
                if (error != null && records.isNotEmpty()) {
                    item(key = "sign-inline-error") {
                        XxtDetailInlineError(message = error ?: "", onRetry = onRefresh)
                    }
                }
                when {
                    // Branch order matters: with an empty list, loading wins over an error, and an
                    // error wins over the empty placeholder.
                    loading && records.isEmpty() -> item(key = "sign-loading") {
                        XxtDetailLoading(label = "正在读取签到记录")
                    }

                    error != null && records.isEmpty() -> item(key = "sign-error") {
                        XxtDetailError(message = error ?: "", onRetry = onRefresh)
                    }

                    records.isEmpty() -> item(key = "sign-empty") {
                        XxtDetailEmpty(
                            icon = XxtGlyph.Sign,
                            title = "暂无签到记录",
                            body = "完成课程签到后，历史记录会按月归档在这里。",
                            actionLabel = "刷新",
                            onAction = onRefresh
                        )
                    }

                    else -> {
                        // 汇总头（本月参与 / 成功率）
                        item(key = "sign-summary") {
                            XxtSignMonthSummary(
                                participated = participated,
                                succeeded = succeeded,
                                total = records.size,
                                successRate = successRate
                            )
                        }
                        // Reached when every record lacks a timestamp. The summary still appears
                        // with zero participation, followed by the undated section.
                        if (monthKeys.isEmpty()) {
                            item(key = "sign-no-month") {
                                DsText(
                                    text = "暂无带时间的签到记录",
                                    style = DsType.helper,
                                    modifier = Modifier.padding(horizontal = 4.dp)
                                )
                            }
                        } else {
                            monthKeys.forEach { key ->
                                val monthItems = grouped[key].orEmpty()
                                // Safe because every group holds at least one item; the first
                                // item's time supplies the title for the whole month.
                                val first = monthItems.first()
                                item(key = "sign-month-$key") {
                                    XxtSignMonthHeader(
                                        title = xxtMonthTitle(first.createdAtMillis ?: nowMillis),
                                        count = monthItems.size,
                                        isCurrent = key == currentMonthKey
                                    )
                                }
                                // Lazy keys combine month key, index and id, so two records
                                // sharing an id in the same month still get distinct keys.
                                itemsIndexed(
                                    items = monthItems,
                                    key = { index, item -> "sign-$key-$index-${item.id}" }
                                ) { _, record ->
                                    XxtSignRecordRow(
                                        item = record,
                                        onOpen = { onOpenRecord(record) }
                                    )
                                }
                            }
                        }
                        // Undated records come after all month groups under their own header,
                        // which is never marked as current.
                        if (undated.isNotEmpty()) {
                            item(key = "sign-untimed-header") {
                                XxtSignMonthHeader(
                                    title = "时间未知",
                                    count = undated.size,
                                    isCurrent = false
                                )
                            }
                            itemsIndexed(
                                items = undated,
                                key = { index, item -> "sign-untimed-$index-${item.id}" }
                            ) { _, record ->
                                XxtSignRecordRow(
                                    item = record,
                                    onOpen = { onOpenRecord(record) }
                                )
                            }
                        }
                        // The footer repeats the totals; its count includes undated records,
                        // matching the summary's total.
                        item(key = "sign-footer") {
                            DsText(
                                text = "共 ${records.size} 条签到记录 · " +
                                    "本月参与 $participated 次，成功率 ${successRate.xxtPercent()}。",
                                style = DsType.helper,
                                modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Summary card showing this month's participation count, success count, total record count and
 * success rate as a badge and a progress bar fed with the same ratio.
 */
@Composable
private fun XxtSignMonthSummary(
    participated: Int,
    succeeded: Int,
    total: Int,
    successRate: Float
) {
    XxtCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(dsContinuousShape(14.dp))
                    .background(DsColor.successSoft),
                contentAlignment = Alignment.Center
            ) {
                XxtGlyphIcon(glyph = XxtGlyph.Sign, tint = DsColor.successText, size = 22.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    DsText(
                        text = "$participated",
                        style = DsType.pageTitle.copy(color = DsColor.successText)
                    )
                    Spacer(Modifier.width(4.dp))
                    DsText(
                        text = "次参与",
                        style = DsType.helper.copy(color = DsColor.textBody),
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                Spacer(Modifier.height(2.dp))
                DsText(
                    text = "本月签到成功 $succeeded 次 · 累计 $total 条记录",
                    style = DsType.helper,
                    maxLines = 1
                )
            }
            DsBadge(
                text = "成功率 ${successRate.xxtPercent()}",
                kind = DsBadgeKind.Success
            )
        }
        Spacer(Modifier.height(12.dp))
        XxtDetailProgress(
            label = "本月成功率",
            value = successRate,
            detail = "$succeeded / $participated",
            tone = DsColor.success
        )
    }
}

/**
 * Month section header; for the current month the title is drawn in primary colour and a "本月"
 * badge is pushed to the right edge by the weighted spacer.
 */
@Composable
private fun XxtSignMonthHeader(
    title: String,
    count: Int,
    isCurrent: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsText(
            text = title,
            style = DsType.body.copy(
                color = if (isCurrent) DsColor.primary else DsColor.textTitle,
                fontWeight = DsType.weightBold
            )
        )
        Spacer(Modifier.width(8.dp))
        DsText(text = "$count 条", style = DsType.helper)
        Spacer(Modifier.weight(1f))
        if (isCurrent) {
            DsBadge(text = "本月", kind = DsBadgeKind.Primary)
        }
    }
}

/**
 * 单条签到记录：左侧日期块按签到结果着色，中间为标题、课程与时间、摘要，右侧为状态徽章；
 * 有签到编号时底部显示编号与 [XxtActionPill] 查看详情入口。
 */
@Composable
internal fun XxtSignRecordRow(
    item: XxtNoticeItem,
    onOpen: () -> Unit
) {
    // The whole row is clickable and fires a haptic before onOpen, while the "查看详情" pill below
    // calls onOpen directly without that haptic.
    val haptic = rememberDsHaptic()
    val outcome = xxtSignOutcome(item)
    val stateTone = xxtSignOutcomeTone(outcome)
    val createdAt = item.createdAtMillis
    XxtCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(dsContinuousShape(16.dp))
                .clickable {
                    haptic(DsHapticType.VirtualKey)
                    onOpen()
                }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧日期块：月份小字 + 日大字，背景按结果着色
            Column(
                modifier = Modifier
                    .size(54.dp)
                    .clip(dsContinuousShape(15.dp))
                    .background(stateTone.copy(alpha = 0.12f)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Without a timestamp the block shows the placeholder "时间 / 未知" instead of a month
                // and day.
                if (createdAt != null) {
                    DsText(
                        text = XxtUiFormat.monthLabel(createdAt),
                        style = DsType.sectionHeader,
                        maxLines = 1
                    )
                    DsText(
                        text = "${XxtUiFormat.dayOfMonth(createdAt)}",
                        style = DsType.title.copy(color = stateTone),
                        maxLines = 1
                    )
                } else {
                    DsText(text = "时间", style = DsType.sectionHeader, maxLines = 1)
                    DsText(
                        text = "未知",
                        style = DsType.badge.copy(
                            color = DsColor.textHelper,
                            fontWeight = DsType.weightSemi
                        ),
                        maxLines = 1
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // 主题 + 时间 + 摘要
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to a fixed placeholder so the row never shows an empty
                // heading.
                DsText(
                    text = item.title.ifBlank { "未命名签到活动" },
                    style = DsType.rowTitle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                // The subtitle holds the course name (if not blank) and the weekday plus clock
                // time (if dated). For example, course "高数" and a Monday 08:00 record give "高数 ·
                // 周一 08:00", depending on XxtUiFormat output.
                val subParts = buildList {
                    item.courseName?.takeIf { it.isNotBlank() }?.let { add(it) }
                    createdAt?.let {
                        add("${XxtUiFormat.weekday(it)} ${XxtUiFormat.clock(it)}")
                    }
                }
                // When both parts are missing the joined string is empty, and the fixed
                // placeholder is shown instead.
                DsText(
                    text = subParts.joinToString(" · ").ifBlank { "课程与时间未知" },
                    style = DsType.helper,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only the first line of the body, converted to plain text and trimmed, is used as
                // the excerpt; an empty result hides the excerpt and its spacer.
                val excerpt = xxtPlainText(item.body).lineSequence().firstOrNull()?.trim().orEmpty()
                if (excerpt.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    DsText(
                        text = excerpt,
                        style = DsType.helper,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                XxtDetailStatusBadge(
                    label = outcome.label,
                    kind = xxtSignOutcomeBadgeKind(outcome),
                    glyph = XxtDetailGlyph.Check
                )
            }
        }
        // The footer with the id and the detail pill appears only for records whose id is not
        // blank.
        if (item.id.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            DsDivider(inset = 0.dp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    text = "签到编号 ${item.id}",
                    style = DsType.sectionHeader,
                    maxLines = 1
                )
                Spacer(Modifier.weight(1f))
                XxtActionPill(label = "查看详情", onClick = onOpen, tint = DsColor.primary)
            }
        }
    }
}

/**
 * 根据 raw 中的状态字段（[SIGN_STATUS_KEYS]）按关键词判断签到结果，
 * 先匹配中文关键词，再匹配英文状态值。
 */
private fun xxtSignOutcome(record: XxtNoticeItem): XxtSignOutcome {
    // The raw status is trimmed first, so "  ok " still matches the exact English checks below;
    // missing or blank text gives Unknown.
    val rawStatus = xxtRawText(record.raw, SIGN_STATUS_KEYS)?.trim().orEmpty()
    if (rawStatus.isEmpty()) return XxtSignOutcome.Unknown

    // Success is tested first, so "签到成功" is Success. The last clause accepts text containing 签到
    // and 成 unless it also contains 未 or 不, so "签到成" passes but "签到不成" does not.
    val success = rawStatus.contains("成功")
        || rawStatus.contains("已签到")
        || rawStatus.contains("正常")
        || (rawStatus.contains("签到") && rawStatus.contains("成") &&
            !rawStatus.contains("未") && !rawStatus.contains("不"))
    if (success) return XxtSignOutcome.Success

    // Failure words are checked before miss words. "签到失败" has no 成, so it skips the success test
    // and becomes Failed, and a status containing both 异常 and 未签到 also ends up Failed.
    if (rawStatus.contains("失败") || rawStatus.contains("异常") || rawStatus.contains("无效")) {
        return XxtSignOutcome.Failed
    }
    // Covers not-signed, absent and expired wording; for example, "已过期" becomes Missed.
    if (rawStatus.contains("未签到") || rawStatus.contains("缺卡") ||
        rawStatus.contains("漏签") || rawStatus.contains("缺席") ||
        rawStatus.contains("过期")
    ) {
        return XxtSignOutcome.Missed
    }

    // The English values must equal the whole trimmed text, ignoring case, so "OK" gives Success
    // but "sign ok" falls through to Unknown.
    if (rawStatus.equals("success", ignoreCase = true) ||
        rawStatus.equals("ok", ignoreCase = true)
    ) {
        return XxtSignOutcome.Success
    }
    if (rawStatus.equals("fail", ignoreCase = true) ||
        rawStatus.equals("failed", ignoreCase = true)
    ) {
        return XxtSignOutcome.Failed
    }
    if (rawStatus.equals("missed", ignoreCase = true) ||
        rawStatus.equals("absent", ignoreCase = true)
    ) {
        return XxtSignOutcome.Missed
    }

    return XxtSignOutcome.Unknown
}
