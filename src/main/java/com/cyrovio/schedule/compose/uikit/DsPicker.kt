/*
 * Builds scroll-wheel pickers in Compose: a single-column number wheel and dialogs that combine
 * wheels into date and time pickers. DsNumberWheel maps each value in its range to a list index.
 * It reports the item nearest the viewport center through onValueChange, scrolls to match when the
 * caller changes value, and animates a snap once scrolling stops. The date and time dialogs keep
 * the selected fields as remembered state, pass them into the wheels and take updates back. They
 * reset that state from the initial arguments each time the dialog becomes visible and hand the
 * result to the caller only from the confirm button.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/** 滚轮单列：居中项 [value]，吸附滚动，顶/底渐隐 mask。 */
@Composable
fun DsNumberWheel(
    value: Int,
    valueRange: IntRange,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 40.dp,
    visibleCount: Int = 5,
    enabled: Boolean = true,
    columnWidth: Dp = Dp.Unspecified,
    format: (Int) -> String = { it.toString() },
) {
    // An empty range such as 1..0 gives 0, which is raised to 1 so that the later coerceIn(0,
    // count - 1) calls never get a maximum below the minimum; 1..12 gives 12.
    val count = (valueRange.last - valueRange.first + 1).coerceAtLeast(1)
    val haptic = rememberDsHaptic()
    // Index of the starting value, e.g. 2005 in 2000..2030 is index 5; rememberLazyListState uses
    // it only when the list state is first created.
    val initialIndex = remember(valueRange) { (value - valueRange.first).coerceIn(0, count - 1) }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex, initialFirstVisibleItemScrollOffset = 0)
    val maskBg = DsColor.surface95
    val centerHighlightBg = DsColor.bgPress

    // 离视口中心最近的可见项下标
    val centerIndex by remember(listState, count) {
        derivedStateOf {
            val info = listState.layoutInfo
            // Offsets are relative to the viewport, so an item is centred when its own midpoint
            // (offset + size / 2) is closest to this midpoint.
            val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2
            val nearest = info.visibleItemsInfo.minByOrNull { item ->
                abs(item.offset + item.size / 2 - viewportCenter)
            }
            // With no visible items yet (before the first layout), this is -1 and nothing is reported.
            nearest?.index?.coerceIn(0, count - 1) ?: -1
        }
    }

    /** 居中项变化时把新值告知调用方（与当前值相同则跳过）。 */
    val current by rememberUpdatedState(value)
    // Restarted when the range changes so that idx is turned back into a value with the current
    // valueRange.first, e.g. idx 5 in 2000..2030 reports 2005.
    LaunchedEffect(listState, valueRange) {
        snapshotFlow { centerIndex }
            .distinctUntilChanged()
            .collect { idx ->
                val newVal = valueRange.first + idx
                // Comparing with the latest value stops the wheel from echoing back a value the
                // caller has just set.
                if (idx >= 0 && newVal != current) {
                    onValueChange(newVal)
                }
            }
    }

    // 外部赋值 → 滚轮对准
    LaunchedEffect(value) {
        // Skipped while the user is dragging so an outside update does not fight the finger;
        // scrollToItem jumps without animation, and the top content padding puts the target item
        // in the centre slot.
        val target = (value - valueRange.first).coerceIn(0, count - 1)
        if (!listState.isScrollInProgress && centerIndex != target) {
            listState.scrollToItem(target)
        }
    }

    // 滚动结束后平滑回弹，使最近项居中；不触发回调
    val scrollInProgress = listState.isScrollInProgress
    // This observes the scroll flag and runs the body each time scrolling stops. The live flag is
    // read inside so the body only acts once scrolling has stopped.
    LaunchedEffect(listState) {
        // Each stop of scrolling, and only a stop, reaches the body; collectLatest cancels a snap
        // still in progress if another stop arrives first.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .filter { !it }
            .collectLatest {
                // Re-checks the live flag and requires a laid-out item, since centerIndex is -1
                // before the first layout.
                if (!listState.isScrollInProgress && listState.layoutInfo.visibleItemsInfo.isNotEmpty()) {
                    val target = centerIndex
                    // Offset 0 on the centre item means it already sits in the centre slot: with
                    // the defaults the top padding is 80dp, so the item spans 80..120dp of a 200dp
                    // viewport.
                    if (listState.firstVisibleItemIndex != target || listState.firstVisibleItemScrollOffset != 0) {
                        // This scroll flips isScrollInProgress again, so the body reruns. By then the
                        // item is aligned, so the haptic fires only once per snap.
                        listState.animateScrollToItem(target)
                        // 回弹结束 → 轻触反馈
                        haptic(DsHapticType.TextHandleMove)
                    }
                }
            }
    }

    // A width is applied only when a column width is given; otherwise the caller's modifier alone
    // sizes the column.
    val sizedModifier = if (columnWidth != Dp.Unspecified) modifier.width(columnWidth) else modifier
    // Each fade covers 1.2 rows, 48dp at the default 40dp row height.
    val fadeDp = itemHeight * 1.2f
    // The viewport shows visibleCount rows, 5 × 40dp = 200dp by default, and the whole wheel is
    // dimmed to 45% when disabled.
    Box(
        sizedModifier
            .height(itemHeight * visibleCount)
            .alpha(if (enabled) 1f else 0.45f),
    ) {
        /** 中心格高亮背景（半透明） */
        Box(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemHeight)
                .background(centerHighlightBg.copy(alpha = 0.55f)),
        )

        // Vertical padding of visibleCount / 2 rows (integer division, 2 for 5) lets the first and
        // last values scroll into the centre slot.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight * (visibleCount / 2)),
            userScrollEnabled = enabled,
        ) {
            items(count) { index ->
                val v = valueRange.first + index
                // Only the row nearest the centre gets the title colour; the others use the
                // placeholder colour.
                val selected = index == centerIndex
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    DsText(
                        text = format(v),
                        style = DsType.wheelItem.copy(
                            color = if (selected) DsColor.textTitle else DsColor.textPlaceholder,
                            textAlign = TextAlign.Center,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }

        /** 顶/底渐隐遮罩，盖在列表之上 */
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(fadeDp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(maskBg, maskBg.copy(alpha = 0f)),
                    ),
                ),
        )
        // The bottom mask mirrors the top one, fading from transparent into the surface colour at
        // the edge.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(fadeDp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(maskBg.copy(alpha = 0f), maskBg),
                    ),
                ),
        )
    }
}

/**
 * 滚轮选择弹窗外壳：居中标题 + [content](滚轮行) + 底部 取消/确定
 */
@Composable
fun DsPickerDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    title: String,
    confirmLabel: String = "确定",
    dismissLabel: String = "取消",
    onDismissFinished: () -> Unit = {},
    imeOwner: Boolean = true,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 隐藏时确认按钮不再响应
    val confirmAction = if (visible) onConfirm else EMPTY_ON_CLICK
    // The shell stacks the title, the caller's wheel rows and then the action buttons, in that
    // order.
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        imeOwner = imeOwner,
    ) {
        DsText(
            text = title,
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth(),
        )
        content()
        // Cancel calls onDismissRequest, while confirm calls only onConfirm; nothing in this
        // function hides the dialog after confirming.
        DsDialogActions(
            actions = listOf(
                DsDialogAction(label = dismissLabel, onClick = { onDismissRequest() }),
                DsDialogAction(
                    label = confirmLabel,
                    role = DsDialogActionRole.Confirm,
                    onClick = confirmAction,
                ),
            ),
            modifier = Modifier.padding(top = 14.dp),
        )
    }
}

/**
 * YearMonth.of throws for a month outside 1..12, so a bad month yields 30 instead; (2024, 2) gives
 * 29.
 */
fun dsDaysInMonth(year: Int, month: Int): Int = try {
    YearMonth.of(year, month).lengthOfMonth()
} catch (_: Throwable) { 30 }

/**
 * Pads single digits to two characters, 7 → "07", 12 → "12".
 */
fun dsPadded2(value: Int): String = if (value < 10) "0$value" else value.toString()

/** 日期滚轮：年 / 月 / 日；月变日自动夹紧 */
@Composable
fun DsDatePickerDialog(
    visible: Boolean = false,
    onDismissRequest: () -> Unit = {},
    title: String = "选择日期",
    initialYear: Int,
    initialMonth: Int,
    initialDay: Int,
    yearRange: IntRange = 2000..(LocalDate.now().year + 5),
    onDismissFinished: () -> Unit = {},
    onResult: (year: Int, month: Int, day: Int) -> Unit = { _, _, _ -> },
    // Other names screens pass the flag and callbacks under.
    open: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    onConfirm: ((year: Int, month: Int, day: Int) -> Unit)? = null,
) {
    // Either visibility flag opens the dialog, and a non-null onDismiss or onConfirm takes the
    // place of the default callback.
    val visible = visible || open
    val onDismissRequest = onDismiss ?: onDismissRequest
    val onResult = onConfirm ?: onResult
    // remember has no keys, so these starting values are read only once; the visible effect below
    // refreshes them on later openings.
    var year by remember { mutableStateOf(initialYear.coerceIn(yearRange.first, yearRange.last)) }
    var month by remember { mutableStateOf(initialMonth.coerceIn(1, 12)) }
    var day by remember { mutableStateOf(initialDay) }

    // Resets the fields each time the dialog becomes visible; while it is hidden the last picked
    // values are kept.
    LaunchedEffect(visible) {
        if (visible) {
            year = initialYear.coerceIn(yearRange.first, yearRange.last)
            month = initialMonth.coerceIn(1, 12)
            day = initialDay
        }
    }

    val dim = dsDaysInMonth(year, month)
    // Clamps the stored day when the month length shrinks, e.g. 31 January → February 2023 gives
    // 28; the clamp stays, so moving back to a 31-day month keeps 28.
    LaunchedEffect(dim) {
        if (day > dim) day = dim
    }

    // Confirm clamps the day again because it can run before the clamping effect has updated day.
    DsPickerDialog(
        visible = visible,
        onDismissRequest = onDismissRequest,
        title = title,
        onDismissFinished = onDismissFinished,
        onConfirm = { onResult(year, month, day.coerceIn(1, dim)) },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            /** 年 / 月 / 日 均带固定列宽 */
            DsNumberWheel(
                value = year,
                valueRange = yearRange,
                onValueChange = { year = it },
                columnWidth = 84.dp,
                format = { it.toString() },
            )
            DsNumberWheel(
                value = month,
                valueRange = 1..12,
                onValueChange = { month = it },
                columnWidth = 64.dp,
                format = { dsPadded2(it) },
            )
            // The range follows the month length, and the wheel restarts its reporting effect for
            // the new range; the value is clamped so it always lies inside it.
            DsNumberWheel(
                value = day.coerceIn(1, dim),
                valueRange = 1..dim,
                onValueChange = { day = it },
                columnWidth = 64.dp,
                format = { dsPadded2(it) },
            )
        }
    }
}

/** 时间滚轮：时 / 分；分可按 [minuteStep] 抽样（如 step=5 仅 00,05,…） */
@Composable
fun DsTimePickerDialog(
    visible: Boolean = false,
    onDismissRequest: () -> Unit = {},
    title: String = "选择时间",
    initialHour: Int,
    initialMinute: Int,
    minuteStep: Int = 1,
    onDismissFinished: () -> Unit = {},
    onResult: (hour: Int, minute: Int) -> Unit = { _, _ -> },
    // Other names screens pass the flag and callbacks under.
    show: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onConfirm: ((hour: Int, minute: Int) -> Unit)? = null,
) {
    val visible = visible || show
    // Aliases are tried in order: onDismiss, then onClose, then onDismissRequest.
    val onDismissRequest = onDismiss ?: onClose ?: onDismissRequest
    val onResult = onConfirm ?: onResult
    var hour by remember { mutableStateOf(initialHour.coerceIn(0, 23)) }
    var minute by remember { mutableStateOf(initialMinute.coerceIn(0, 59)) }

    LaunchedEffect(visible) {
        if (visible) {
            hour = initialHour.coerceIn(0, 23)
            minute = initialMinute.coerceIn(0, 59)
        }
    }

    // A non-positive step would make the progression throw, so it is raised to 1.
    val step = minuteStep.coerceAtLeast(1)
    // Step 5 gives 0, 5, …, 55 (12 entries); step 7 gives 0, 7, …, 56.
    val allMinutes = (0..59 step step).toList()
    // A minute not on the grid, such as 13 with step 5, is not found and falls back to index 0,
    // i.e. 00.
    val minIndex = allMinutes.indexOf(minute).coerceAtLeast(0)

    // Confirm reports the minute at minIndex, so an off-grid starting minute is reported as 00
    // unless the user moves the wheel.
    DsPickerDialog(
        visible = visible,
        onDismissRequest = onDismissRequest,
        title = title,
        onDismissFinished = onDismissFinished,
        onConfirm = { onResult(hour, allMinutes[minIndex]) },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hours map directly to values 0..23 and are shown zero-padded.
            DsNumberWheel(
                value = hour,
                valueRange = 0..23,
                onValueChange = { hour = it },
                columnWidth = 84.dp,
                format = { dsPadded2(it) },
            )
            // This wheel works in indices, not minutes: its range is 0..11 for step 5, and
            // onValueChange and format map an index back to its minute, e.g. index 3 → 15 → "15".
            DsNumberWheel(
                value = minIndex,
                valueRange = allMinutes.indices,
                onValueChange = { idx -> minute = allMinutes.getOrElse(idx) { 0 } },
                columnWidth = 84.dp,
                format = { dsPadded2(allMinutes.getOrElse(it) { 0 }) },
            )
        }
    }
}

/**
 * 滚轮之间的垂直分隔线（高 200 宽 1）
 */
@Composable
fun DsWheelSeparator(modifier: Modifier = Modifier) {
    // The 200dp height equals the default wheel height of 5 rows × 40dp.
    Box(
        modifier = modifier
            .width(1.dp)
            .height(200.dp)
            .background(DsColor.divider),
    )
}
