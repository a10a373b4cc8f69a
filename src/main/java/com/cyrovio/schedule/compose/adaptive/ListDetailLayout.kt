/*
 * Composables that lay out a list pane, a detail pane and an optional supporting pane, driven by a
 * ListDetailState that survives recreation as two saved strings: the encoded pane state and the
 * list fraction. ListDetailLayout reads the frame's strategy. A single-pane strategy shows either
 * the list or the detail, chosen by state.detailOpen; wider strategies hand all slots to
 * AdaptivePaneGroup, with the list fraction as the split. System back, the back row and the drag
 * handle all route into the state through back() and updateFraction(), and an effect resyncs the
 * pane count when the strategy changes. The rest are row, back-row, summary-chip and footer
 * building blocks, plus a helper that applies a PaneAction to the state's panes without storing
 * the result.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.domain.adaptive.MultiPaneState
import com.cyrovio.schedule.core.domain.adaptive.PaneAction
import com.cyrovio.schedule.core.domain.adaptive.PaneEntry
import com.cyrovio.schedule.core.domain.adaptive.PaneStateCodec
import com.cyrovio.schedule.core.domain.adaptive.PaneStateReducer

/**
 * Creates the state rooted at root with paneCount on first composition; after process or activity
 * recreation it is rebuilt from the saver instead, which does not use paneCount, so the pane count
 * is corrected later by ListDetailLayout's effect.
 */
@Composable
fun rememberListDetailState(
    root: PaneEntry,
    paneCount: Int = 1,
): ListDetailState {
    // Saves a two-element list: index 0 is the encoded pane state, index 1 is the fraction as
    // text; restore reads both with getOrNull, so a shorter or malformed list falls back instead
    // of throwing.
    val saver = listSaver<ListDetailState, String>(
        save = { state ->
            listOf(
                state.encoded(),
                state.listFraction.toString(),
            )
        },
        restore = { saved ->
            val decoded = PaneStateCodec.decode(saved.getOrNull(0))
            val panes = if (decoded.ok && decoded.hasContent) {
                // The decoded state is used only when decoding reports ok and the result has
                // content; an empty but valid decode is treated like a failure.
                decoded.state
            } else {
                // Fallback starts over from root with one expanded pane; the fraction separately
                // falls back to 0.38f when unparsable, e.g. saved text "abc" gives toFloatOrNull()
                // null, so 0.38f.
                MultiPaneState.initial(root = root, expandedPanes = 1)
            }
            ListDetailState(initial = panes, initialFraction = saved.getOrNull(1)?.toFloatOrNull() ?: 0.38f)
        },
    )
    // The initializer runs only when nothing was saved; otherwise rememberSaveable calls the
    // saver's restore.
    return rememberSaveable(saver = saver) {
        ListDetailState.rooted(root, paneCount = paneCount)
    }
}

/**
 * 列表-详情-补充组合。frame 的布局策略决定单栏/双栏/三栏，状态由 MultiPaneState 驱动。
 */
@Composable
fun ListDetailLayout(
    frame: AdaptiveFrame,
    state: ListDetailState,
    list: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    listTitle: String = "列表",
    listSubtitle: String? = null,
    detailTitle: String? = null,
    detailSubtitle: String? = null,
    supportingTitle: String = "检查器",
    supporting: (@Composable () -> Unit)? = null,
    compactBackInDetail: Boolean = true,
    /** 宿主若已注册系统返回处理，传 false 避免重复 BackHandler。 */
    handleBack: Boolean = true,
    emptyDetail: (@Composable () -> Unit)? = null,
) {
    val strategy = frame.strategy
    // Keyed on the pane count, so it reruns only when the strategy's count changes, not on every
    // recomposition or every fraction change.
    LaunchedEffect(strategy.paneCount) {
        state.syncPaneCount(strategy.paneCount.count)
        // Resets an out-of-range fraction only for strategies with a drag handle: 0.70 becomes
        // 0.38, while 0.50 or exactly 0.24 and 0.62 are kept; a fraction that leaves the range
        // later is not rechecked until the pane count changes again.
        if (strategy.supportsDragHandle && !(state.listFraction in 0.24f..0.62f)) {
            state.updateFraction(0.38f)
        }
    }
    // Single-pane mode shows exactly one surface, the detail when state.detailOpen is true and the
    // list otherwise.
    if (strategy.isSinglePane) {
        if (state.detailOpen) {
            // The handler exists only while the detail is open, so on the list screen system back
            // is not intercepted here.
            if (handleBack) BackHandler(enabled = true) { state.back() }
            val d = state.currentDetail
            // Title falls back from detailTitle to the current entry's title to a fixed label; the
            // subtitle falls back to the entry's payload.
            AdaptivePaneSurface(
                title = detailTitle ?: d?.title ?: "详情",
                modifier = modifier.fillMaxSize(),
                subtitle = detailSubtitle ?: d?.payload,
                stampText = "单栏",
                stampKind = DsBadgeKind.Neutral,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The in-pane back row calls the same state.back() as system back, so both
                    // paths leave the detail in the same way.
                    if (compactBackInDetail) {
                        DetailBackRow(
                            title = d?.title ?: "返回",
                            onBack = { state.back() },
                        )
                    }
                    // weight(1f) gives the detail all height left after the optional back row.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        detail()
                    }
                }
            }
        } else {
            AdaptivePaneSurface(
                title = listTitle,
                modifier = modifier.fillMaxSize(),
                subtitle = listSubtitle,
                stampText = "1 栏",
                stampKind = DsBadgeKind.Neutral,
            ) {
                list()
            }
        }
        // Returning here keeps the multi-pane back handler and pane group below from being
        // composed in single-pane mode.
        return
    }

    // 双/三栏：宿主未单独处理返回时由本组件兜底调用 state.back()
    if (handleBack && state.canHandleBack) {
        // Registered only when the state reports it can go back, so otherwise system back falls
        // through to the host.
        BackHandler(enabled = true) { state.back() }
    }
    val listWeight = state.listFraction
    AdaptivePaneGroup(
        frame = frame,
        modifier = modifier.fillMaxSize(),
        fraction = listWeight,
        onFractionChange = if (strategy.supportsDragHandle) {
            { state.updateFraction(it) }
        } else {
            // A null callback is passed so the group offers no drag; the fraction then stays
            // whatever the state holds.
            null
        },
        primary = {
            AdaptivePaneSurface(
                title = listTitle,
                modifier = Modifier.fillMaxSize(),
                subtitle = listSubtitle,
                stampText = "${strategy.sizing.widthAt(0).toInt()}dp",
                stampKind = DsBadgeKind.Neutral,
            ) {
                // The list's stamp shows the first pane's width from the strategy's sizing,
                // truncated to whole dp, e.g. 359.6 shows "359dp".
                list()
            }
        },
        secondary = {
            val d = state.currentDetail
            AdaptivePaneSurface(
                title = detailTitle ?: d?.title ?: "详情",
                modifier = Modifier.fillMaxSize(),
                subtitle = detailSubtitle ?: d?.payload,
                stampText = if (d != null) "已选" else "空",
                stampKind = if (d != null) DsBadgeKind.Success else DsBadgeKind.Neutral,
            ) {
                // With no current detail entry the pane shows the caller's emptyDetail if given,
                // otherwise a default placeholder; the stamp also switches between the neutral and
                // success kinds.
                if (d == null) {
                    if (emptyDetail != null) {
                        emptyDetail()
                    } else {
                        AdaptiveEmptyPane(
                            "选择一门课程",
                            "左侧列表选中后，这里显示课程详情、时间与地点。",
                            modifier = Modifier.fillMaxSize().padding(14.dp),
                        )
                    }
                } else {
                    detail()
                }
            }
        },
        tertiary = if (strategy.isThreePane) {
            {
                // The supporting surface is built only for three-pane strategies; otherwise
                // tertiary is null and the group gets no third slot.
                AdaptivePaneSurface(
                    title = supportingTitle,
                    modifier = Modifier.fillMaxSize(),
                    stampText = "第三栏",
                    stampKind = DsBadgeKind.Info,
                    subtitle = "仅三栏显示",
                ) {
                    // A null supporting slot yields a placeholder rather than an empty surface.
                    if (supporting != null) {
                        supporting()
                    } else {
                        AdaptiveEmptyPane(
                            "检查器",
                            "这里可以放统计、冲突提醒或快捷操作。",
                            modifier = Modifier.fillMaxSize().padding(14.dp),
                        )
                    }
                }
            }
        } else {
            null
        },
    )
}

/** 带色标的典型列表行。 */
@Composable
fun AdaptiveListItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    meta: String? = null,
    selected: Boolean = false,
    badge: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Neutral,
    glyph: String? = null,
    glyphColorIndex: Int = 0,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    // The course tint picked by glyphColorIndex colors only the glyph tile, not the row or the
    // selection marks.
    val tint = DsColor.course(glyphColorIndex)
    val c = DsColor
    val primary = c.primary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DsRadius.sm))
            .background(if (selected) c.primarySoft else Color.Transparent)
            .clickable {
                // Haptic feedback fires before the caller's onClick.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection bar is always laid out and only made transparent when unselected, so
        // selecting a row does not shift its content sideways.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(34.dp)
                .clip(RoundedCornerShape(DsRadius.pill))
                .background(if (selected) c.primary else Color.Transparent),
        )
        // Without a glyph the tile is omitted entirely and the text column starts right after the
        // selection bar.
        if (glyph != null) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .background(tint.soft)
                    .border(1.dp, tint.border.copy(alpha = 0.5f), RoundedCornerShape(DsRadius.sm)),
                contentAlignment = Alignment.Center,
            ) {
                AdaptiveText(
                    glyph,
                    style = DsType.rowTitle.copy(color = tint.text, fontWeight = FontWeight.W700),
                    maxLines = 1,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdaptiveText(
                    title,
                    style = DsType.rowTitle.copy(
                        color = if (selected) c.primary else c.textTitle,
                        fontWeight = if (selected) FontWeight.W700 else FontWeight.W600,
                    ),
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The title takes weight(1f) in this row, so a badge keeps its natural width and
                // the title truncates to one line instead.
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(badge, badgeKind)
                }
            }
            // Subtitle and meta lines are skipped when null or empty, so an item can be a single
            // title line.
            if (!subtitle.isNullOrEmpty()) {
                AdaptiveText(
                    subtitle,
                    style = DsType.rowDesc.copy(color = c.textHelper),
                    maxLines = 1,
                )
            }
            if (!meta.isNullOrEmpty()) {
                AdaptiveText(
                    meta,
                    style = DsType.badge.copy(color = c.textPlaceholder, fontWeight = FontWeight.Normal),
                    maxLines = 1,
                )
            }
        }
        // The checkmark is drawn in fractions of the canvas width; for a width of 100 px the
        // stroke goes (25,52) to (45,72) to (80,28) with a 12 px stroke and round caps.
        if (selected) {
            // 勾选标记
            Canvas(Modifier.size(14.dp)) {
                val w = size.width
                drawLine(
                    primary,
                    start = Offset(w * 0.25f, w * 0.52f),
                    end = Offset(w * 0.45f, w * 0.72f),
                    strokeWidth = w * 0.12f,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    primary,
                    start = Offset(w * 0.45f, w * 0.72f),
                    end = Offset(w * 0.8f, w * 0.28f),
                    strokeWidth = w * 0.12f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * A full-width tappable row that triggers haptic feedback and then onBack; ListDetailLayout uses
 * it above the detail in single-pane mode.
 */
@Composable
fun DetailBackRow(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = rememberDsHaptic()
    val c = DsColor
    val primary = c.primary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                haptic(DsHapticType.VirtualKey)
                onBack()
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 左箭头
        Canvas(Modifier.size(14.dp)) {
            // The chevron is two strokes meeting at (0.28w, 0.5w), pointing left; for w = 100 px
            // they run from (64,18) and (64,82) to (28,50).
            val w = size.width
            drawLine(
                primary,
                start = Offset(w * 0.64f, w * 0.18f),
                end = Offset(w * 0.28f, w * 0.5f),
                strokeWidth = w * 0.11f,
                cap = StrokeCap.Round,
            )
            drawLine(
                primary,
                start = Offset(w * 0.28f, w * 0.5f),
                end = Offset(w * 0.64f, w * 0.82f),
                strokeWidth = w * 0.11f,
                cap = StrokeCap.Round,
            )
        }
        // The caller's title is appended after a fixed prefix, single line.
        AdaptiveText(
            "返回列表 · $title",
            style = DsType.badge.copy(color = c.primary, fontWeight = FontWeight.W600),
            maxLines = 1,
        )
    }
}

/** 紧凑状态摘要。 */
@Composable
fun ListDetailSummaryBar(
    items: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
) {
    val c = DsColor
    // The row scrolls horizontally, so many chips overflow into a scroll instead of being
    // squeezed; an empty items list renders an empty row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScrollCompat(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair becomes one pill chip, with the key in helper color and the value bold in
        // title color.
        for ((k, v) in items) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(DsRadius.pill))
                    .background(c.bgPress.copy(alpha = 0.35f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AdaptiveText(
                    k,
                    style = DsType.badge.copy(color = c.textHelper, fontWeight = FontWeight.Normal),
                    maxLines = 1,
                )
                AdaptiveText(
                    v,
                    style = DsType.badge.copy(color = c.textTitle, fontWeight = FontWeight.W700),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Composable because rememberScrollState must be called during composition; each call site gets
 * its own scroll state.
 */
@Composable
private fun Modifier.horizontalScrollCompat(): Modifier =
    this.horizontalScroll(rememberScrollState())

/** 展示 saver 编码长度与栈深。 */
@Composable
fun ListDetailStateFooter(state: ListDetailState, modifier: Modifier = Modifier) {
    val c = DsColor
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the pane stack's total depth and visible pane count as read from state.panes.
        AdaptiveText(
            "栈深 ${state.panes.totalDepth} · ${state.panes.visibleCount} 栏",
            style = DsType.badge.copy(color = c.textHelper, fontWeight = FontWeight.Normal),
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // Length of the same encoded string the saver stores at index 0, computed again on every
        // recomposition of the footer.
        AdaptiveText(
            "${state.encoded().length} 字符",
            style = DsType.badge.copy(color = c.primary, fontWeight = FontWeight.W600),
            maxLines = 1,
        )
    }
}

/** 对 state 的 panes 执行 action 并返回结果。 */
fun reduceListDetail(state: ListDetailState, action: PaneAction): MultiPaneState =
    PaneStateReducer.reduce(state.panes, action)
