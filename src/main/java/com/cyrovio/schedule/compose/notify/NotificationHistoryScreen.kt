/*
 * Shows the notification history kept on the device and lets the user mark entries read or clear
 * them. The route composable wraps a NotificationHistoryStore built on the view model's prefs and
 * holds a snapshot of its records in Compose state. After each store call it re-reads that
 * snapshot, so the screen always draws from a plain list. The screen sorts records newest first
 * and groups them by calendar date in the system zone. It renders a header and a card for each
 * day, then a clear card. Clearing asks for confirmation first, through a dialog shown by a local
 * flag.
 */
package com.cyrovio.schedule.compose.notify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.NotificationHistoryStore
import com.cyrovio.schedule.core.data.NotifyRecord

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 通知历史页面，展示本机已记录的通知。
 *
 * 历史仅保存在本机的 prefs 中，
 * 支持全部标记已读和清空全部记录。
 */
// region Top-level Composable Functions

@Composable
fun NotificationHistoryRoute(vm: AppViewModel, onBack: () -> Unit) {
    // remember keeps one store for as long as the route stays in composition, so recomposition
    // does not rebuild it over the prefs.
    val store = remember { NotificationHistoryStore(vm.core.prefs) }
    // The store is read here and again only in the three callbacks below. Assigning records after
    // each store call is what makes the screen recompose, and without it the list would keep
    // showing the old snapshot.
    var records by remember { mutableStateOf(store.records()) }
    // The route passes no onOpenRecord, onRetry, isLoading or errorMessage, so rows cannot be
    // opened and the loading and error branches are never taken from here.
    NotificationHistoryScreen(
        records = records,
        onMarkRead = {
            store.markRead(it)
            records = store.records()
        },
        onMarkAllRead = {
            store.markAllRead()
            records = store.records()
        },
        onClear = {
            store.clear()
            records = store.records()
        },
        onBack = onBack,
    )
}

/**
 * Apart from the clear-confirm flag, this screen holds no state. nowMillis defaults to the current
 * time at each call, so every recomposition may move today forward.
 */
@Composable
fun NotificationHistoryScreen(
    records: List<NotifyRecord>,
    onMarkRead: (String) -> Unit,
    onMarkAllRead: () -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenRecord: ((NotifyRecord) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
) {
    NotifyDsTheme {
        // The zone is captured once, so a zone change while the screen is shown does not regroup
        // records or reformat times.
        val zone = remember { ZoneId.systemDefault() }
        val today = remember(nowMillis, zone) {
            Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        }
        // Kotlin's sort is stable, so records with equal timestamps keep their input order.
        val sorted = remember(records) { records.sortedByDescending { it.timestampMillis } }
        // groupBy keeps the order in which each key first appears, so days come out newest first
        // and rows within a day stay newest first. For example, records at 09:00 today, 08:00
        // today and 22:00 yesterday give today=[09:00, 08:00] and then yesterday=[22:00].
        val grouped = remember(sorted, zone) {
            sorted.groupBy { record -> recordDate(record, zone) }
        }
        // This one count drives the subtitle, the top-bar badge and whether the mark-all-read
        // action appears. At zero, badgeText becomes null and the action is omitted.
        val unreadCount = remember(sorted) { sorted.count { !it.read } }
        var showClearConfirm by remember { mutableStateOf(false) }

        Box(
            modifier = modifier
                .fillMaxSize()
                .background(DsColor.bgPage),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                NotifyTopBar(
                    title = "通知历史",
                    onBack = onBack,
                    subtitle = when {
                        // With 3 records of which 1 is unread, the subtitle reads "1 条未读 · 共 3 条".
                        sorted.isEmpty() -> "最近收到的提醒都在这里"
                        else -> "$unreadCount 条未读 · 共 ${sorted.size} 条"
                    },
                    badgeText = unreadCount.takeIf { it > 0 }?.toString(),
                    badgeKind = DsBadgeKind.Primary,
                    trailing = {
                        if (unreadCount > 0) {
                            NotifyTextAction(
                                label = "全部已读",
                                onClick = onMarkAllRead,
                            )
                        }
                    },
                )

                // weight(1f) gives the list all the height left below the top bar.
                // consumeWindowInsets marks the status bar inset as already used for descendants
                // of the list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .consumeWindowInsets(WindowInsets.statusBars)
                        .dsSafeHorizontal(),
                    contentPadding = PaddingValues(
                        start = 20.dp,
                        top = 4.dp,
                        end = 20.dp,
                        bottom = DsInset.bottomFloatingPadding(24.dp),
                    ),
                    verticalArrangement = Arrangement.spacedBy(dsGroupGap),
                ) {
                    // Branch order sets the priority: loading hides everything else, and a
                    // non-null errorMessage hides the records even when some exist.
                    when {
                        isLoading -> item(key = "loading") { NotifyLoadingState() }

                        errorMessage != null -> item(key = "error") {
                            DsGroupCard {
                                NotifyErrorState(message = errorMessage, onRetry = onRetry)
                                DsGroupBottomSpacer()
                            }
                        }

                        sorted.isEmpty() -> item(key = "empty") {
                            NotifyEmptyState(
                                glyph = "通",
                                title = "还没有通知记录",
                                message = "后台同步和提醒发出后，会按时间保存在这里",
                            )
                        }

                        else -> {
                            // Each day adds two items whose keys are built from the date's text.
                            // Because groupBy keys are unique and the day and rows prefixes
                            // differ, no two items share a key, which LazyColumn requires.
                            grouped.forEach { (date, dayRecords) ->
                                item(key = "day-$date") {
                                    NotificationDayHeader(
                                        date = date,
                                        today = today,
                                        total = dayRecords.size,
                                        unread = dayRecords.count { !it.read },
                                    )
                                }
                                // A whole day's rows form one lazy item, so they are composed
                                // together rather than one row at a time.
                                item(key = "rows-$date") {
                                    DsGroupCard {
                                        dayRecords.forEachIndexed { index, record ->
                                            if (index > 0) DsDivider()
                                            // onClick stays null when no opener is supplied.
                                            // Otherwise it is a lambda that captures this record.
                                            NotifyRecordRow(
                                                record = record,
                                                onMarkRead = { onMarkRead(record.id) },
                                                timeText = formatTime(record.timestampMillis, zone),
                                                onClick = onOpenRecord?.let { open -> { open(record) } },
                                            )
                                        }
                                        DsGroupBottomSpacer()
                                    }
                                }
                            }
                            // The clear card exists only in the branch that has records, so it
                            // never appears beside the empty, loading or error state.
                            item(key = "clear") {
                                // Tapping the card only raises the confirm flag; deletion waits
                                // for the dialog.
                                NotificationClearCard(onClear = { showClearConfirm = true })
                            }
                        }
                    }
                }
            }
        }

        // The dialog is driven solely by showClearConfirm. The destructive action lowers the flag
        // before calling onClear, so the dialog closes even if onClear changes the records.
        DsAlertDialog(
            visible = showClearConfirm,
            onDismiss = { showClearConfirm = false },
            title = "清空通知历史？",
            message = "清空后本页的历史记录会被删除，桌面通知栏里已经发出的通知不受影响。",
            actions = listOf(
                DsDialogAction(
                    label = "取消",
                    role = DsDialogActionRole.Neutral,
                    onClick = { showClearConfirm = false },
                ),
                DsDialogAction(
                    label = "清空",
                    role = DsDialogActionRole.Destructive,
                    onClick = {
                        showClearConfirm = false
                        onClear()
                    },
                ),
            ),
        )
    }
}

// endregion

// region Private Composable Functions

@Composable
private fun NotificationDayHeader(date: LocalDate, today: LocalDate, total: Int, unread: Int) {
    // The date label takes the remaining width through weight, which pushes the unread badge and
    // the total to the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsText(
            text = dateLabel(date, today),
            style = DsType.rowTitle.copy(fontSize = 14.sp),
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The badge and its spacer are added together, so with no unread records the total sits
        // flush against the label.
        if (unread > 0) {
            DsBadge(text = "$unread 未读", kind = DsBadgeKind.Primary)
            Spacer(modifier = Modifier.width(6.dp))
        }
        DsText(
            text = "$total 条",
            style = DsType.helper.copy(fontSize = 11.sp),
            maxLines = 1,
        )
    }
}

@Composable
private fun NotificationClearCard(onClear: () -> Unit) {
    DsGroupCard {
        // clickable comes before padding, so the padded area is tappable as well.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClear)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                DsText(
                    text = "清空通知历史",
                    style = DsType.rowTitle.copy(fontSize = 14.sp),
                    maxLines = 1,
                )
                DsText(
                    text = "删除本页全部记录，已发出的桌面通知不受影响",
                    style = DsType.rowDesc,
                    maxLines = 2,
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            DsText(
                text = "清空",
                style = DsType.body.copy(color = DsColor.errorText, fontSize = 14.sp, fontWeight = FontWeight.W600),
                maxLines = 1,
            )
        }
        DsGroupBottomSpacer()
    }
}

// endregion

// region Private Helper Functions

@Composable
private fun NotifyTextAction(label: String, onClick: () -> Unit) {
    val dsHaptic = rememberDsHaptic()
    val interactionSource = remember { MutableInteractionSource() }
    // indication = null removes the visual press feedback, leaving the haptic as the only response
    // to a tap. The haptic fires before onClick runs.
    Box(
        modifier = Modifier
            .clip(DsShapes.pill)
            .background(DsColor.primarySoft)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                dsHaptic(DsHapticType.Confirm)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        DsText(
            text = label,
            style = DsType.badge.copy(color = DsColor.primary, fontSize = 12.sp),
            maxLines = 1,
        )
    }
}

/**
 * This uses the same zone as formatTime, so a row's time always falls on the day of the header
 * above it.
 */
private fun recordDate(record: NotifyRecord, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(record.timestampMillis).atZone(zone).toLocalDate()

/**
 * The pattern is 24-hour, so a record at 9:05 pm shows as 21:05.
 */
private fun formatTime(timestampMillis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(timestampMillis).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Only exact equality with today or the day before picks the short labels. Any other date,
 * including one after today, falls through to the month and day numbers without zero padding,
 * followed by the weekday.
 */
private fun dateLabel(date: LocalDate, today: LocalDate): String = when {
    date == today -> "今天"
    date == today.minusDays(1) -> "昨天"
    else -> "${date.monthValue}月${date.dayOfMonth}日 ${weekdayLabel(date)}"
}

/**
 * ISO dayOfWeek values run from 1 for Monday to 7 for Sunday, so value - 1 indexes the seven
 * labels directly.
 */
private fun weekdayLabel(date: LocalDate): String =
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        .getOrElse(date.dayOfWeek.value - 1) { "周${date.dayOfWeek.value}" }

// endregion
