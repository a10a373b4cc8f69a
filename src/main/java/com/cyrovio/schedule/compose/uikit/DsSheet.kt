/*
 * Builds the bottom-sheet overlay and the smaller pieces that go with it. DsBottomSheet first
 * merges its alias flags and callbacks. It then asks a shell controller whether to mount. When
 * mounted, it opens a full-width Dialog holding a fading scrim and a bottom-aligned sheet column,
 * with SheetHeader on top and a scrolling body below. The controller's closing state is shared by
 * every dismiss path and by the pointer-consuming overlay, and its alpha and layer animations
 * drive the scrim and the sheet. DsSheetOption, DsFloatSurface and DsScrim are standalone building
 * blocks for selectable rows, floating cards and dimming backdrops.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 底部 Sheet 壳（统一浮层骨架原语）。
 * 角 = DsRadius.sheet；
 * 底部浮起 ≥16dp（DsInset.bottomFloatingPadding）；
 * 表层 surface95；
 * 顶="标题 + X 关闭按钮(32dp 圆形 bgPress 底 + 14dp × 笔划)"，
 * 无 grab handle 圆条；scrim 走 bgOverlay；整表面一层高度，内容只吃 padding；
 * overlay 启用 dsConsumeAllPointerEvents。
 * 提供统一的标题头部与"内容滚动 + 底部浮起"的容器。关闭=scrim/返回/X。
 */
@Composable
fun DsBottomSheet(
    visible: Boolean = false,
    onDismissRequest: () -> Unit = {},
    title: String? = null,
    modifier: Modifier = Modifier,
    /** 是否在右上显示关闭 X */
    showClose: Boolean = true,
    /** 避让底部浮动栏（避基座）：默认开启；仅在 IME 未显示时生效。 */
    avoidBottomDock: Boolean = true,
    /** 浮动基座占位附加量；无则基座 clearance=0。 */
    dockClearance: Dp = 0.dp,
    /** 退场动画结束回调（滑出完成后才卸载宿主内容）。 */
    onDismissFinished: () -> Unit = {},
    /** 本 sheet 是否自持 imePadding。 */
    imeOwner: Boolean = true,
    // Other names screens pass the flag and the dismiss callback under.
    open: Boolean = false,
    isOpen: Boolean = false,
    show: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet counts as visible if any one of the four flags is true; for example, open = true
    // with visible left at its default false still shows it. Reusing the parameter names means
    // everything below sees only the merged value.
    val visible = visible || open || isOpen || show
    // A non-null onDismiss takes precedence; otherwise the onDismissRequest parameter is used.
    val onDismissRequest = onDismiss ?: onDismissRequest
    // 浮层壳控制器：驱动挂载/关闭状态与进出场动画。
    val controller = rememberDsShellController(visible, DsShellMotion.sheet, onDismissFinished)
    // The controller call sits above this return, so it keeps running on every recomposition even
    // while nothing is mounted; while unmounted, no Dialog is composed at all.
    if (!controller.mounted) return
    // 统一关闭门禁：关闭中全部入口（点 scrim / 返回 / 点 X）再收一次即无效。
    val close = dsGated(controller.closing, onDismissRequest)
    // usePlatformDefaultWidth=false：让 fillMaxSize 真撑满全宽；
    // decorFitsSystemWindows=false：键盘 inset 由内部 imePadding 自行处理。
    val properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    // The Dialog's own back-press and outside-dismiss requests go through the same gated close as
    // the scrim and the X.
    Dialog(onDismissRequest = close, properties = properties) {
    // Read inside the dialog content, so the bottom padding and the height cap below are
    // recomputed here whenever the keyboard state changes.
    val ime = DsInset.imeVisible()
    // 仅 ime=false 才注入基座占位。
    val bottomPad = if (avoidBottomDock && !ime) DsInset.bottomFloatingPadding(16.dp, dockClearance) else 16.dp
    // 表层最大高度 = min(屏高 70%, 屏高 - 键盘高)；下限钳 0 防越界。
    val screenH = LocalConfiguration.current.screenHeightDp.toFloat()
    // Example: on an 800dp screen with no keyboard this gives min(560, 800) = 560dp. With a 300dp
    // keyboard it gives min(560, 500) = 500dp.
    val sheetMaxH = minOf(screenH * 0.7f, screenH - DsInset.imeBottom().value).coerceAtLeast(0f).dp
    val shape = dsContinuousShape(DsRadius.sheet)
    val surface = DsColor.surface95
    val borderColor = DsElevation.glassBorderColor(true)
    // This full-size box hosts both the scrim and the sheet. With imeOwner false no inset is
    // applied here, so the caller must handle the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (imeOwner) Modifier.imePadding() else Modifier) // scrim 随键盘满屏抬（容器自持，不靠内容 Column）
            .dsConsumeAllPointerEvents(controller.closing),     // 按关闭状态吞掉指针事件
    ) {
        // scrim 淡入淡出（alphaAnim）；容器本身无位移（位移在内容壳）
        // The close click sits on the scrim; the sheet drawn above it takes its own taps.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = controller.alphaAnim.value }
                .background(DsColor.bgOverlay)
                .clickable(onClick = close),
        )
        // Order matters here. The caller's modifier is applied first, and the width is capped at
        // 420dp and centered. The outer padding comes before dsShellLayer, so the gap stays
        // outside the animated surface. The shadow is drawn before clip so it is not cut off. The
        // empty tap detector at the end is what keeps taps on the sheet from reaching the scrim's
        // click.
        Column(
            modifier = modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .heightIn(max = sheetMaxH)
                .padding(horizontal = 16.dp)
                // 整表面一层高度：阴影画在面上方、内容裁进圆角。
                .padding(bottom = bottomPad)
                .dsShellLayer(controller)   // 浮层壳动画
                // 统一浮层阴影（Sheet 档）。
                .dsShadow(DsShadowLevel.Sheet, shape)
                .clip(shape)
                .background(surface)
                .border(DsElevation.hairline, borderColor, shape)
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            // The header is dropped only when there is no title and no close button. With a null
            // title and showClose true, a header row still appears with empty text and the X.
            if (title != null || showClose) {
                // A null onClose tells SheetHeader to omit the X entirely.
                SheetHeader(
                    title = title,
                    onClose = if (showClose) dsGated(controller.closing, onDismissRequest) else null,  // 关闭按钮也走门禁
                )
            }
            // 表层只吃 padding；scroll 修饰在可滚动子区（content-only）
            // 内嵌 padding 让内容距面边留 12dp。
            Column(
                Modifier
                    .fillMaxWidth()
                    // 内层 verticalScroll 内嵌输入框时，把 IME bottom inset 按 delta 透传给外层滚动，
                    // 内容整体上移而非只内层内滚。
                    .imeNestedScroll()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) { content() }
        }
    }
    }
}

@Composable
private fun SheetHeader(title: String?, onClose: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // 左右 22、顶 20、底 16（标题距内容 16）。
            .padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the title fill the row and pushes the X to the right edge. A null title
        // becomes empty text, so the X keeps its position.
        DsText(title ?: "", DsType.title, Modifier.weight(1f), maxLines = 1)
        // The button is a 32dp circle on bgPress, and the whole circle is the click target, not
        // just the glyph.
        if (onClose != null) {
            val bgPress = DsColor.bgPress
            val textBody = DsColor.textBody
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(bgPress)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // 14dp × 笔划（直线，非字符）：textBody 色、线宽 12%、端点圆角
                Canvas(Modifier.size(14.dp)) {
                    // The stroke is 12% of 14dp, about 1.7dp. The two lines run between the 10%
                    // and 90% points, forming an X with round ends.
                    val sw = size.width * 0.12f
                    drawLine(textBody, Offset(size.width * 0.1f, size.width * 0.1f), Offset(size.width * 0.9f, size.width * 0.9f), strokeWidth = sw, cap = StrokeCap.Round)
                    drawLine(textBody, Offset(size.width * 0.9f, size.width * 0.1f), Offset(size.width * 0.1f, size.width * 0.9f), strokeWidth = sw, cap = StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * 带勾的选中行（单选/列表，统一原语）。右侧勾 18 dp，primary 色。
 */
@Composable
fun DsSheetOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    // 行点击加轻触振动（通用选择器）。
    val haptic = rememberDsHaptic()
    // This one interaction source feeds both the clickable and the pressed-state flow, so the
    // pressed flag reflects presses on this row only.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val primarySoft = DsColor.primarySoft
    val bgPress = DsColor.bgPress
    val textColor = if (selected) DsColor.primary else DsColor.textTitle
    val checkColor = DsColor.primary
    val shape = RoundedCornerShape(16.dp)
    // Selected wins over pressed. A selected row keeps primarySoft while pressed, and an
    // unselected row shows bgPress only while held down.
    val bg = if (selected) primarySoft else if (pressed) bgPress else Color.Transparent
    // Indication is null on the clickable, so the background swap above is the only visual press
    // feedback. The haptic fires before onClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .clickable(interactionSource = interaction, indication = null) { haptic(DsHapticType.VirtualKey); onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The leading slot is placed directly before the label, with no spacing added here.
            leading?.invoke()
            DsText(
                label,
                DsType.body.copy(
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.W600 else FontWeight.W500,
                ),
                Modifier.weight(1f),
                maxLines = 2,
            )
            if (selected) {
                // The check is drawn only when the row is selected. Its stroke is 16% of 18dp,
                // about 2.9dp. A short stroke runs down to (0.40, 0.85), then a long stroke runs
                // up to (0.92, 0.20).
                Canvas(Modifier.size(18.dp)) {
                    val sw = size.width * 0.16f
                    drawLine(checkColor, Offset(size.width * 0.10f, size.width * 0.55f), Offset(size.width * 0.40f, size.width * 0.85f), strokeWidth = sw, cap = StrokeCap.Round)
                    drawLine(checkColor, Offset(size.width * 0.40f, size.width * 0.85f), Offset(size.width * 0.92f, size.width * 0.20f), strokeWidth = sw, cap = StrokeCap.Round)
                }
            }
        }
        // A null or empty description is skipped. Otherwise it sits under the label row with a 2dp
        // gap.
        if (!desc.isNullOrEmpty()) DsText(desc, DsType.helper, Modifier.padding(top = 2.dp))
    }
}

/**
 * 浮层卡表面骨架："surface95 + 细边 + 阴影" 容器。
 * 仅承载外观（clip/background/border/shadow）；内容由调用方填充。
 */
@Composable
fun DsFloatSurface(
    modifier: Modifier = Modifier,
    shape: androidx.compose.ui.graphics.Shape = dsContinuousShape(20.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow is applied before clip so it renders outside the shape. This card uses
    // surfaceBorderColor, while the sheet uses glassBorderColor(true).
    Box(
        modifier = modifier
            .dsShadow(DsShadowLevel.Float, shape)
            .clip(shape)
            .background(DsColor.surface95)
            .border(DsElevation.hairline, DsElevation.surfaceBorderColor(), shape),
    ) { content() }
}

/** 全屏 scrim（关闭型遮罩）。 */
@Composable
fun DsScrim(onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    // With a null onClick, no click handler is attached, so the scrim only dims.
    Box(
        modifier = modifier.fillMaxSize().background(DsColor.bgOverlay).let { m ->
            if (onClick != null) m.clickable(onClick = onClick) else m
        },
    )
}
