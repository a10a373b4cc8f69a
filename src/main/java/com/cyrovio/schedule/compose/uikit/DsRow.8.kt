package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 横滑删除容器：支持水平拖动露出删除按钮、松手自动回弹。 */
@Composable
fun DsSwipeDeleteRow(
    rowKey: Any?,
    onRequestDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val haptic = rememberDsHaptic()
    val scope = rememberCoroutineScope()
    // These are keyed on rowKey, so a row reused for another key starts closed with both flags
    // cleared.
    val offset = remember(rowKey) { Animatable(0f) }
    // revealCrossed 跟踪 |offset| 是否越过 0.48 * revealWidthPx 阈值，
    // 每次跨越时触发一次 haptic（TextHandleMove）。
    val revealCrossed = remember(rowKey) { mutableStateOf(false) }
    // deleteCrossed 跟踪 |offset| ≥ deleteTriggerPx 这一跨线状态，跨线时只触发一次 requestDelete。
    val deleteCrossed = remember(rowKey) { mutableStateOf(false) }
    // This starts at 1 rather than 0, so the trigger and the drag limit are non-negative before
    // the first size change.
    val actionWidthPx = remember { mutableStateOf(1f) }
    val deleteSlotWidthDp = 60.dp
    val safetySlotWidthDp = 12.dp
    val deleteSlotWidthPx = with(density) { deleteSlotWidthDp.toPx() }
    val safetySlotWidthPx = with(density) { safetySlotWidthDp.toPx() }
    val revealWidthPx = deleteSlotWidthPx + safetySlotWidthPx
    val deleteActionWidthMinPx = with(density) { 132.dp.toPx() }
    // The upper clamp is applied last, so it wins when the two bounds disagree. Example at 1 px
    // per dp with a 300 px row: 132 + 72 = 204, raised to 0.72 × 300 = 216, which stays under the
    // 0.86 cap of 258.
    val deleteTriggerPx = (deleteActionWidthMinPx + revealWidthPx)
        .coerceAtLeast(readActionWidth(actionWidthPx) * 0.72f)
        .coerceAtMost(readActionWidth(actionWidthPx) * 0.86f)
    // The floor at revealWidthPx keeps the resting stop reachable before the real row width has
    // been measured.
    val maxDragPx = (readActionWidth(actionWidthPx) - with(density) { 16.dp.toPx() })
        .coerceAtLeast(revealWidthPx)
    val settleSpring = spring<Float>(dampingRatio = 0.52f, stiffness = 420f)
    val errorColor = DsColor.error
    val surfaceWhite = DsColor.surface
    val icon32DpPx = with(density) { 32.dp.toPx() }
    val shape = RoundedCornerShape(15.dp)

    // 删除按钮作为常驻背景层画在内容层之下，内容层只通过 offset 位移来露出按钮：
    //  • 删除按钮层用 `Box(matchParentSize, contentAlignment = CenterEnd)` 固定在右侧
    //  • content layer 用 `Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }`
    //    只改 placement 不改 layout
    //  • 按钮的 alpha 通过 graphicsLayer 随 offset 淡入
    //  • 未越过显示阈值时 `enabled=false` 禁止点击
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged {
                setActionWidth(actionWidthPx, it.width.toFloat().coerceAtLeast(1f))
            }
    ) {
        // 删除按钮常驻层（放在内容层之下）
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(top = 8.dp, end = 16.dp, bottom = 8.dp)
                    .graphicsLayer {
                        // Reading offset inside the layer block only triggers a redraw on each
                        // frame, not a recomposition.
                        alpha = revealAlpha(offset, revealWidthPx)
                    }
                    .layout { measurable, constraints ->
                        // 按当前 offset 算出按钮宽度，并强制 placeable 填满该宽度。
                        val widthPx = actionWidthPxNow(
                            offset,
                            revealWidthPx,
                            deleteTriggerPx,
                            deleteSlotWidthPx,
                            icon32DpPx,
                            safetySlotWidthPx,
                            actionWidthPx
                        )
                        // Setting the min and max width to the same value forces the exact width.
                        // The height constraints pass through unchanged.
                        val minConstraints = constraints.copy(
                            minWidth = widthPx,
                            maxWidth = widthPx
                        )
                        val placeable = measurable.measure(minConstraints)
                        // The reported width equals the computed width. Because the parent uses
                        // CenterEnd, the button grows and shrinks leftward from the right padding.
                        layout(widthPx, placeable.height) { placeable.placeRelative(0, 0) }
                    }
                    .clip(shape)
                    .background(errorColor)
                    .clickable(enabled = isRevealCrossed(revealCrossed)) {
                        requestDelete(haptic, scope, onRequestDelete, revealCrossed, deleteCrossed, offset, settleSpring)
                    },
                contentAlignment = Alignment.Center
            ) {
                DsText(
                    text = "删除",
                    style = DsType.badge.copy(color = surfaceWhite, fontSize = 11.sp),
                    maxLines = 1
                )
            }
        }

        // 内容层：只被 offset 位移，不改 layout；默认盖在按钮之上
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .pointerInput(rowKey, readActionWidth(actionWidthPx)) {
                    detectHorizontalDragGestures(
                        onDragStart = { haptic(DsHapticType.LongPress) },
                        onDragEnd = {
                            scope.launch {
                                // 越过显示阈值时停在 -revealWidthPx，否则回弹到 0。
                                val target = if (isRevealCrossed(revealCrossed)) -revealWidthPx else 0f
                                offset.animateTo(target, settleSpring)
                            }
                        },
                        onDragCancel = {
                            setRevealCrossed(revealCrossed, false)
                            setDeleteCrossed(deleteCrossed, false)
                            scope.launch { offset.animateTo(0f, settleSpring) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val currentOffset = offset.value
                            val next = (currentOffset + dragAmount).coerceIn(-maxDragPx, 0f)
                            // 仅当穿越 0.48 阈值时触发一次 haptic，避免拖动过程中反复振动。
                            val nowCrossed = kotlin.math.abs(next) >= 0.48f * revealWidthPx
                            if (nowCrossed != isRevealCrossed(revealCrossed)) {
                                setRevealCrossed(revealCrossed, nowCrossed)
                                haptic(DsHapticType.TextHandleMove)
                            }
                            scope.launch { offset.snapTo(next) }
                            if (kotlin.math.abs(next) >= deleteTriggerPx && !isDeleteCrossed(deleteCrossed)) {
                                setDeleteCrossed(deleteCrossed, true)
                                requestDelete(haptic, scope, onRequestDelete, revealCrossed, deleteCrossed, offset, settleSpring)
                            }
                        }
                    )
                }
        ) {
            content()
        }
    }
}

/** 将 offset 映射到按钮实际像素宽度。 */
private fun actionWidthPxNow(
    offset: Animatable<Float, AnimationVector1D>,
    revealWidthPx: Float,
    deleteTriggerPx: Float,
    deleteSlotWidthPx: Float,
    icon32DpPx: Float,
    safetySlotWidthPx: Float,
    actionWidthPx: MutableState<Float>
): Int {
    // Example with reveal 72, trigger 216 and offset −144: progress is 0.5 and the width is 60 +
    // 0.5 × (32 − 60) = 46 px. Inside the reveal zone the width stays at the full reveal width.
    val abs = -offset.value
    return if (kotlin.math.abs(offset.value) < revealWidthPx) {
        revealWidthPx.toInt()
    } else {
        // 在 [revealWidthPx, deleteTriggerPx] 区间内从 deleteSlotWidthPx 线性过渡到 icon32DpPx
        val progress = ((abs - revealWidthPx) / (deleteTriggerPx - revealWidthPx)).coerceIn(0f, 1f)
        (deleteSlotWidthPx + progress * (icon32DpPx - deleteSlotWidthPx)).toInt()
    }
}

private fun setRevealCrossed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRevealCrossed(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteCrossed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleteCrossed(state: MutableState<Boolean>): Boolean = state.value

private fun readActionWidth(state: MutableState<Float>): Float = state.value

private fun setActionWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun requestDelete(
    haptic: (DsHapticType) -> Unit,
    scope: CoroutineScope,
    onRequestDelete: () -> Unit,
    revealCrossed: MutableState<Boolean>,
    deleteCrossed: MutableState<Boolean>,
    offset: Animatable<Float, AnimationVector1D>,
    spring: SpringSpec<Float>
) {
    // The flags are reset after the callback and the row springs back to 0. The row closes whether
    // or not the caller removes it.
    haptic(DsHapticType.ConfirmDeletion)
    onRequestDelete()
    setRevealCrossed(revealCrossed, false)
    setDeleteCrossed(deleteCrossed, false)
    scope.launch { offset.animateTo(0f, spring) }
}

/** 透明度：offset 从 0 到 -revealWidthPx 映射到 0→1。 */
private fun revealAlpha(offset: Animatable<Float, AnimationVector1D>, revealWidthPx: Float): Float {
    val abs = -offset.value
    // Example with a reveal width of 72: an offset of −36 gives 0.5. At −72 or beyond, the value
    // is clamped to 1.
    return min(1f, abs / revealWidthPx)
}
