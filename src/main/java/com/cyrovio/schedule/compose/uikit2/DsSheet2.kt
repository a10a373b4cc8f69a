/*
 * Builds sheet-style overlays for a Compose UI: a bottom sheet shown in its own Dialog window that
 * can be dragged to dismiss, a panel placed inside its parent container with an optional scrim
 * that dismisses it on tap, a row of two action buttons, and a drawn X glyph used by the sheet
 * header. DsSheet2 composes nothing unless its shell controller reports mounted. It reads the
 * controller's alpha and scale animation values and its closing flag, which suppresses repeated
 * dismiss requests. The sheet's height cap comes from screen height minus the IME inset, scaled by
 * the detent. Drag offset is local state that resets to zero when a drag ends short of the
 * threshold.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsShadowLevel
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsShellMotion
import com.cyrovio.schedule.compose.uikit.dsConsumeAllPointerEvents
import com.cyrovio.schedule.compose.uikit.dsShadow
import com.cyrovio.schedule.compose.uikit.rememberDsShellController
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.TypeRole

/**
 * V2 面板族。
 *
 * - [DsSheet2]：底部抽屉 sheet。三档高度（auto / half / expanded）、可选标题栏、
 *   顶部拖把、可选关闭钮、**可拖拽**（向下拖超过阈值关闭，否则弹回）。
 * - [DsSemiModal2]：半模态浮层（不开独立窗口，锚定在所在容器内）。
 * - [DsCloseGlyph]：缩短线 X（内部复用）。
 *
 * 数值走 DsSpace/DsShapes/DsElevation token，颜色取 DsColor（surface95/bgOverlay）。
 */
const val DsSheetDragDismissThresholdPx = 120f
const val DsSheetFlingDismissVelocityPx = 900f

/**
 * Returns the same DsSheetStack instance across recompositions of the caller, because remember is
 * called with no keys.
 */
@Composable
fun rememberDsSheetStack(): DsSheetStack = remember { DsSheetStack() }

/**
 * The sheet never hides itself. A back press, a tap outside the dialog, the close button and a
 * drag past the threshold all call onDismissRequest, and the caller must then set visible to false
 * to start the exit.
 */
@Composable
fun DsSheet2(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    title: String? = null,
    modifier: Modifier = Modifier,
    detent: DsSheetDetent = DsSheetDetent.Auto,
    showClose: Boolean = true,
    draggable: Boolean = true,
    stack: DsSheetStack? = null,
    id: String = "sheet",
    onDismissFinished: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // The controller is created before the early return, so its state outlives the frames in which
    // nothing is shown. When it is not mounted, the Dialog leaves the composition entirely.
    val ctrl = rememberDsShellController(visible, DsShellMotion.sheet, onDismissFinished)
    if (!ctrl.mounted) return

    val winCfg = LocalConfiguration.current
    // Example: a 800dp screen with a 300dp keyboard gives maxH 500dp, so Auto caps at 350dp, Half
    // at 250dp and Expanded at 460dp. coerceAtLeast stops the cap from going negative if the inset
    // exceeds the screen.
    val maxH = (winCfg.screenHeightDp.dp - DsInset.imeBottom()).coerceAtLeast(0.dp)
    val detentH = when (detent) {
        DsSheetDetent.Auto -> maxH * 0.7f
        DsSheetDetent.Half -> maxH * 0.5f
        DsSheetDetent.Expanded -> maxH * 0.92f
    }
    // 拖拽位移（向下为正）。松手超过阈值则请求关闭，否则回弹。
    var dragY by remember { mutableStateOf(0f) }
    val sheetShape = DsShapes.sheetTop
    val sheetBg = DsColor.surface95

    // Close requests that arrive while the controller is already closing are dropped, so a back
    // press or close tap during the exit animation does not call onDismissRequest again.
    fun requestClose() { if (!ctrl.closing) onDismissRequest() }

    // With the platform default width off, the content sets its own width. With
    // decorFitsSystemWindows off, the full-screen Box handles the keyboard itself through
    // imePadding.
    Dialog(
        onDismissRequest = ::requestClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The full-screen Box is the dimmed backdrop, and its alpha is scaled by the controller's
        // alpha animation. The drag detector sits on this Box, so a vertical drag started
        // anywhere, including on the dimmed area, moves the sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .dsConsumeAllPointerEvents(ctrl.closing)
                .background(DsColor.bgOverlay.copy(alpha = DsColor.bgOverlay.alpha * ctrl.alphaAnim.value))
                .then(if (draggable) Modifier.pointerInput(Unit) {
                    // dragY is clamped at zero, so dragging upward can never lift the sheet above
                    // its resting place. Example: a 150px downward drag ends above 120, calls
                    // onDismissRequest and keeps the 150px offset. An 80px drag sets dragY to 0 at
                    // once.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dragY > DsSheetDragDismissThresholdPx) onDismissRequest() else dragY = 0f
                        },
                        onDragCancel = { dragY = 0f },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            dragY = (dragY + dragAmount).coerceAtLeast(0f)
                        }
                    )
                } else Modifier),
            contentAlignment = Alignment.TopStart
        ) {
            // heightIn makes the detent a maximum, not a fixed height, so short content yields a
            // shorter sheet. The offset lambda reads dragY during layout. The shadow comes before
            // the clip so it is not cut off, and the clip comes before the background so the fill
            // follows the rounded top corners.
            Column(
                modifier = modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .widthIn(max = 560.dp)
                    .heightIn(max = detentH)
                    .offset { IntOffset(0, dragY.roundToInt()) }
                    .graphicsLayer {
                        // Scale applies around the panel's centre, and alpha multiplies with the
                        // already dimmed backdrop.
                        alpha = ctrl.alphaAnim.value
                        scaleX = ctrl.scaleAnim.value
                        scaleY = ctrl.scaleAnim.value
                    }
                    .dsShadow(DsShadowLevel.Sheet, sheetShape)
                    .clip(sheetShape)
                    .background(sheetBg)
                    .border(DsElevation.hairline, DsElevation.surfaceBorderColor(), sheetShape)
                    .dsA11y(A11yRole.Sheet, title, mergeDescendants = true),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The handle and header sit outside the scrolling column, so they stay in place
                // while the content scrolls.
                DsSheetHandle2(draggable = draggable)
                // The header is skipped only when there is no title and no close button.
                if (title != null || showClose) {
                    DsSheetHeader2(title = title, showClose = showClose, onClose = ::requestClose)
                }
                // Padding is applied after verticalScroll, so the inset belongs to the scrolled
                // content and scrolls with it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .imeNestedScroll()
                        .verticalScroll(rememberScrollState())
                        .padding(DsSpace.md),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content
                )
            }
        }
    }
}

/** 顶部拖拽把手，仅在可拖拽时显示。 */
@Composable
private fun DsSheetHandle2(draggable: Boolean) {
    // With dragging off, no handle is drawn and the header becomes the top row.
    if (!draggable) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = DsSpace.sm)
            .dsA11y(A11yRole.Group, "拖拽把手", mergeDescendants = true),
        contentAlignment = Alignment.Center
    ) {
        // A corner radius of 2dp on a 4dp-high bar gives fully rounded ends.
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(DsColor.textHelper.copy(alpha = 0.5f))
        )
    }
}

/**
 * The title takes the remaining width through weight 1 and is limited to one line. When there is
 * no title, a weighted Spacer takes that width instead, so the close button stays at the end.
 */
@Composable
private fun DsSheetHeader2(
    title: String?,
    showClose: Boolean,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = DsSpace.xl, top = DsSpace.md, end = DsSpace.xl, bottom = DsSpace.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (title != null) {
            DsText2(
                title,
                TypeRole.Title,
                modifier = Modifier
                    .weight(1f)
                    .dsA11y(A11yRole.Header, title, mergeDescendants = true),
                maxLines = 1
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        if (showClose) {
            // 缩短线 X：自绘，无 emoji，跟随文字色。
            DsIconButton(
                label = "关闭",
                onClick = onClose,
                iconSize = 14.dp
            ) {
                DsCloseGlyph()
            }
        }
    }
}

/** 缩短线 X：两端各留 10% 边距，线宽为边长的 12%。 */
@Composable
internal fun DsCloseGlyph() {
    val c = DsColor.textBody
    Canvas(modifier = Modifier.size(14.dp)) {
        // At 14dp: the stroke is 1.68dp, and the lines run from 1.4dp to 12.6dp on each axis. The
        // round caps therefore still fit inside the canvas.
        val stroke = size.width * 0.12f
        val pad = size.width * 0.1f
        val far = size.width * 0.9f
        drawLine(c, Offset(pad, pad), Offset(far, far), stroke, StrokeCap.Round)
        drawLine(c, Offset(far, pad), Offset(pad, far), stroke, StrokeCap.Round)
    }
}

/**
 * 半模态浮层。
 *
 * 与 [DsSheet2] 的区别：不开独立窗口、无拖拽，只在所在容器的固定锚点（默认底部）贴一层
 * 圆角浮层；给了 [onDismiss] 时铺一层半透明遮罩，点遮罩关闭。
 */
@Composable
fun DsSemiModal2(
    visible: Boolean,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    anchoredBottom: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // There is no enter or exit animation. When visible is false, the panel and scrim leave the
    // composition immediately.
    if (!visible) return
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 半透明遮罩阻断点击穿透，点遮罩=关闭。
        if (onDismiss != null) {
            // The scrim exists only when onDismiss is given. Without it, nothing covers the
            // container and nothing here can dismiss the panel.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DsColor.bgOverlay.copy(alpha = 0.22f))
                    .pointerInput(Unit) {
                        // The loop reads events without consuming them. It ends only when the
                        // pointer-input coroutine is cancelled as the scrim leaves the
                        // composition.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent()
                            }
                        }
                    }
                    .then(
                        Modifier.pointerInput(Unit) {
                            // The callback runs only on a completed tap, so a press that turns
                            // into a drag does not dismiss.
                            detectTapGestures(onTap = { onDismiss() })
                        }
                    )
            )
        }
        // The panel is declared after the scrim and takes its own taps, so taps on it do not reach
        // the scrim.
        Column(
            modifier = Modifier
                .align(if (anchoredBottom) Alignment.BottomCenter else Alignment.TopCenter)
                .fillMaxWidth()
                .widthIn(max = 480.dp)
                .padding(DsSpace.lg)
                .dsShadow(DsShadowLevel.Float, DsShapes.card)
                .clip(DsShapes.card)
                .background(DsColor.surface95)
                .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                .border(DsElevation.hairline, DsElevation.surfaceBorderColor(), DsShapes.card),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Unlike DsSheet2, no scroll container wraps the content here. It lays out top to
            // bottom inside the card and is clipped to the card shape.
            content()
        }
    }
}

/**
 * Sheet 动作条：左"取消"、右"确定"两个等宽按钮。
 */
@Composable
fun DsSheetActions2(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    confirmLabel: String = "确定",
    cancelLabel: String = "取消",
    confirmEnabled: Boolean = true
) {
    // Both buttons use weight 1, so they split the width left after the gaps equally.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DsSpace.md, vertical = DsSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(DsSpace.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsTextButton2(label = cancelLabel, onClick = onCancel, modifier = Modifier.weight(1f))
        // spacedBy also puts a DsSpace.sm gap on each side of this Spacer, so the buttons end up
        // three DsSpace.sm apart.
        Spacer(Modifier.width(DsSpace.sm))
        // confirmEnabled affects only the confirm button. The cancel button is always enabled.
        DsTextButton2(label = confirmLabel, onClick = onConfirm, modifier = Modifier.weight(1f), enabled = confirmEnabled)
    }
}
