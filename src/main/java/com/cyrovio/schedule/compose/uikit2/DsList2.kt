/*
 * Builds the list pieces of the v2 kit: a single row, a badge, a grouped lazy list with dividers,
 * a long-press reorderable list and a multi-select status bar. DsList2 turns each group into an
 * optional header item plus one DsListItem2 and DsDivider2 per entry inside a LazyColumn.
 * DsDraggableList2 shares one DsReorderState across all its rows; each row asks that state whether
 * it is being dragged and moves itself in a graphics layer. Row height, icon size and spoken texts
 * come from LocalDsA11y, and every piece reports its role, label and states through dsA11y.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.A11yState
import com.cyrovio.schedule.core.domain.a11y.TypeRole

/**
 * 列表组件 v2
 *
 * **关键升级**：
 *  - `LazyListState` 显式注入（外部可保存/还原滚动位置）
 */

@Composable
fun rememberDsSelectionState(allIds: () -> List<String>): DsSelectionState =
    remember(allIds) { DsSelectionState(allIds) }

/**
 * Lays out an optional fixed-size leading box, a weighted column for title, badge and description,
 * then trailing text and the trailing slot; the accessibility hint uses desc and falls back to
 * trailingText when desc is null.
 */
@Composable
fun DsListItem2(
    item: DsListItemData,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    val a11y = LocalDsA11y.current

    // The two states are independent, so a selected item that is also disabled reports both
    // Selected and Disabled.
    val a11yStates = buildSet {
        if (selected) add(A11yState.Selected)
        if (!item.enabled) add(A11yState.Disabled)
    }
    // The gesture coroutine restarts only when item.id changes, so it reads the callbacks through
    // these holders to invoke the newest lambdas without restarting on each recomposition.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongClick = rememberUpdatedState(onLongClick)
    // The gesture handler is attached only when the item is enabled and at least one callback
    // exists. Padding comes after pointerInput, so the touch area includes the padding, and the
    // minimum height follows the density setting.
    val rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = a11y.density.rowMinHeightDp.dp)
        .then(
            if (item.enabled && (onClick != null || onLongClick != null)) {
                Modifier.pointerInput(item.id) {
                    detectTapGestures(
                        onTap = { currentOnClick.value?.invoke() },
                        onLongPress = { currentOnLongClick.value?.invoke() }
                    )
                }
            } else Modifier
        )
        .padding(horizontal = DsSpace.xl, vertical = DsSpace.sm)
        .dsA11y(
            role = A11yRole.ListItem,
            label = item.title,
            hint = item.desc ?: item.trailingText,
            states = a11yStates,
            focusable = true,
        )

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leading != null) {
            Box(
                modifier = Modifier.size(a11y.density.iconSizeDp.dp),
                contentAlignment = Alignment.Center
            ) { leading() }
            Spacer(Modifier.width(DsSpace.md))
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DsSpace.xxs)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText2(text = item.title, role = TypeRole.SectionTitle, maxLines = 2)
                // The null-or-empty check is what makes the !! below safe from null; an empty
                // badge string renders no badge and no spacer.
                if (!item.badge.isNullOrEmpty()) {
                    Spacer(Modifier.width(DsSpace.xs))
                    DsBadge2(text = item.badge!!)
                }
            }
            // The description is shown only when it is non-empty and is capped at three lines,
            // while the title wraps to at most two.
            if (!item.desc.isNullOrEmpty()) {
                DsText2(text = item.desc!!, role = TypeRole.Label, maxLines = 3)
            }
        }
        // Trailing text is a single line and sits before the custom trailing slot when both are
        // given.
        if (!item.trailingText.isNullOrEmpty()) {
            Spacer(Modifier.width(DsSpace.sm))
            DsText2(text = item.trailingText!!, role = TypeRole.Label, maxLines = 1)
        }
        if (trailing != null) {
            Spacer(Modifier.width(DsSpace.sm))
            trailing()
        }
    }
}

@Composable
fun DsBadge2(
    text: String,
    modifier: Modifier = Modifier,
    kind: DsBadgeKind2 = DsBadgeKind2.Neutral
) {
    // Each kind maps to a (background, foreground) pair; for example, Neutral uses the
    // pressed-background color with body text color.
    val (bg, fg) = when (kind) {
        DsBadgeKind2.Primary -> DsColor.primarySoft to DsColor.primary
        DsBadgeKind2.Success -> DsColor.successSoft to DsColor.successText
        DsBadgeKind2.Error -> DsColor.errorSoft to DsColor.errorText
        DsBadgeKind2.Warning -> DsColor.warningSoft to DsColor.warningText
        DsBadgeKind2.Info -> DsColor.infoSoft to DsColor.info
        DsBadgeKind2.Neutral -> DsColor.bgPress to DsColor.textBody
    }
    // The clip comes before the background so the fill takes the pill shape, and the padding is
    // inside the colored area.
    Box(
        modifier = modifier
            .clip(DsShapes.pill)
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .dsA11y(
                role = A11yRole.Status,
                label = text,
                focusable = true,
            )
    ) {
        DsText2(text = text, role = TypeRole.Caption, color = fg, maxLines = 1)
    }
}

/**
 * All keys share one key space in the LazyColumn, so item ids must be unique across every group
 * and must not equal a "header-<group id>" string. Groups with a null title emit no header item.
 */
@Composable
fun DsList2(
    groups: List<DsListGroup2Data>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(vertical = DsSpace.sm),
    onItemClick: ((DsListItemData) -> Unit)? = null
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding
    ) {
        groups.forEach { group ->
            if (group.title != null) {
                item(
                    key = "header-${group.id}",
                    contentType = "header"
                ) {
                    DsSectionTitle2(
                        title = group.title,
                        modifier = Modifier.padding(horizontal = DsSpace.xl, vertical = DsSpace.sm)
                    )
                }
            }
            // The key and content lambdas index group.items, so that list must not change size
            // while this content is in use; every row, including the last one in a group, is
            // followed by a divider.
            items(
                count = group.items.size,
                key = { group.items[it].id },
                contentType = { "item" }
            ) { idx ->
                val item = group.items[idx]
                DsListItem2(
                    item = item,
                    onClick = onItemClick?.let { cb -> { cb(item) } }
                )
                DsDivider2()
            }
        }
    }
}

@Composable
fun DsDivider2(modifier: Modifier = Modifier, inset: Dp = DsSpace.xl) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .height(1.dp)
            .background(if (DsColor.isDark) DsColor.lineSoft else DsColor.glassBorder)
    )
}

/** 可拖拽排序列表：长按后拖动条目，松手时通过 [onReorder] 回调 */
@Composable
fun <T> DsDraggableList2(
    data: List<T>,
    keyOf: (T) -> String,
    onReorder: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    enabled: Boolean = true,
    itemContent: @Composable (T, Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val announce = rememberDsAnnouncer()
    val script = LocalDsA11y.current.script
    // The reorder state is recreated whenever onReorder or listState is a different instance, so
    // callers that pass a fresh lambda on every recomposition get a new state each time.
    val reorderState = remember(onReorder, listState) { DsReorderState(listState, onReorder) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState
    ) {
        // Keys from keyOf must be unique within data, because the LazyColumn needs a distinct key
        // for each item.
        items(
            count = data.size,
            key = { keyOf(data[it]) }
        ) { index ->
            val item = data[index]
            val key = keyOf(item)
            // Whether this row is dragged is read during composition; the distance itself is read
            // inside the layer block below.
            val dragging = reorderState.isDragging(key)
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        // 拖动中的条目：跟随手指位移并略微放大、半透明
                        if (dragging) {
                            // Only the dragged row is shifted by draggedDistance and shown at 92%
                            // opacity and 102% scale; the other rows keep the default transform.
                            translationY = reorderState.draggedDistance
                            alpha = 0.92f
                            scaleX = 1.02f
                            scaleY = 1.02f
                        }
                    }
                    .then(
                        if (enabled) {
                            // The pointer handler restarts when the key, the index or the handler
                            // argument changes, so a row that moves to a new index starts a fresh
                            // detector. Passing enabled = false removes dragging entirely.
                            Modifier.pointerInput(
                                key,
                                index,
                                DsDraggableList2Handler(reorderState, key, index, haptic, announce, script, data),
                            )
                        } else Modifier
                    )
            ) {
                itemContent(item, dragging)
            }
        }
    }
}

/** 多选操作栏：显示已选数量、自定义操作与取消按钮 */
@Composable
fun DsMultiSelectBar2(
    count: Int,
    total: Int,
    modifier: Modifier = Modifier,
    onClear: () -> Unit,
    actions: List<Pair<String, () -> Unit>> = emptyList()
) {
    // The same string is used as the visible text and as the accessibility label, and the polite
    // live region lets screen readers announce it when the count changes.
    val text = LocalDsA11y.current.script.selectionCount(count, total)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DsSpace.xl, vertical = DsSpace.sm)
            .dsA11y(
                role = A11yRole.Status,
                label = text,
                liveRegion = LiveRegionMode.Polite,
                focusable = true,
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsText2(text = text, role = TypeRole.LabelStrong, modifier = Modifier.weight(1f), maxLines = 1)
        // Actions are drawn in list order, each after a spacer, and the cancel button with its
        // fixed label always comes last and calls onClear.
        actions.forEach { (label, action) ->
            Spacer(Modifier.width(DsSpace.sm))
            DsTextButton2(label = label, onClick = action)
        }
        Spacer(Modifier.width(DsSpace.sm))
        DsTextButton2(label = "取消", onClick = onClear)
    }
}

/** alpha 简写 */
fun Modifier.dsAlpha(value: Float): Modifier = this.alpha(value)
