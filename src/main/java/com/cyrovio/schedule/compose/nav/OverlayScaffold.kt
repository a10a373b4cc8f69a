/*
 * Builds the shared shell for overlay and secondary screens over the app wallpaper.
 * AhutOverlayScaffold draws BackdropContent into a layer backdrop and, when it can, adds a
 * pre-blurred shared backdrop on top. It then gives descendants that backdrop and the wallpaper
 * luma through composition locals, and stacks the top bar, the weighted content and the bottom
 * bar. Each layer pads and consumes window insets so that nested inset padding is not applied
 * twice. AhutLegacyOverlayScreen is the same wallpaper-and-backdrop setup without the bar, and the
 * floating-bottom helpers lift controls above the navigation bar or keyboard.
 */
package com.cyrovio.schedule.compose.nav

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.BackdropContent
import com.cyrovio.schedule.compose.LocalAhutBackdrop
import com.cyrovio.schedule.compose.LocalGlassSpec
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.SharedBlurBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.isRenderEffectSupported

/** 浮层顶部栏的高度（不含状态栏）。 */
val AhutOverlayBarHeight: Dp = 72.dp

/**
 * 浮层 / 二级页的通用外壳：壁纸背景（layerBackdrop 取景）之上依次是
 * AhutOverlayTopBar、内容与底栏。
 */
@Composable
fun AhutOverlayScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val backdrop = rememberLayerBackdrop()
    // 共享的预模糊 backdrop；创建失败时为 null，此时回退到 layer backdrop。
    val wallpaperBg = com.cyrovio.schedule.compose.LocalAhutBackground.current
    // Passed as the pre-render key, so a change in any of these four wallpaper fields gives a
    // different key.
    val backdropKey = "${wallpaperBg.imagePath}|${wallpaperBg.opacity}|${wallpaperBg.blur}|${wallpaperBg.radius}"
    // Remembered per backdrop instance. runCatching turns any exception from the constructor into
    // null.
    val sharedBackdrop = remember(backdrop) { runCatching { SharedBlurBackdrop(backdrop) }.getOrNull() }
    val wallpaperLuma = com.cyrovio.schedule.compose.rememberWallpaperLuma(wallpaperBg.imagePath)
    val effectiveBackdrop: SharedBlurBackdrop? = sharedBackdrop
        ?.takeIf {
            wallpaperBg.enabled && wallpaperBg.imagePath != null && wallpaperBg.opacity > 0f &&
                isRenderEffectSupported()
        }
    val glassSpec = LocalGlassSpec.current
    // Converts the glass blur radius from Dp to pixels, for example 20.dp at density 2 gives 40f.
    val blurRadius = density.run { glassSpec.blurRadius.toPx() }
    val backdropSource: Backdrop = effectiveBackdrop ?: backdrop
    DisposableEffect(sharedBackdrop) {
        onDispose { sharedBackdrop?.release() }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Drawn first, so the wallpaper sits behind everything and is recorded into backdrop as
        // the source that glass surfaces sample.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(backdrop),
        ) {
            BackdropContent()
        }
        // 预模糊层：画在 layerBackdrop 之后
        if (effectiveBackdrop != null) {
            // Drawn after the layer backdrop, so the blurred copy covers the unblurred wallpaper.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(effectiveBackdrop.preRenderModifier(blurRadius, key = backdropKey)),
            )
        }

        // Descendants reading LocalAhutBackdrop get the shared blurred backdrop when one is
        // active, and the layer backdrop otherwise.
        CompositionLocalProvider(
            LocalAhutBackdrop provides backdropSource,
            com.cyrovio.schedule.compose.LocalAhutWallpaperLuma provides wallpaperLuma,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                AhutOverlayTopBar(
                    title = title,
                    onBack = onBack,
                    actions = actions,
                )
                // Takes the height left after the bars. It consumes the status bar plus bar
                // height, for example 24dp plus 72dp gives 96dp, so inset-aware children do not
                // pad under the top bar again. It pads only the horizontal sides and consumes the
                // navigation bar, leaving its bottom padding to the bottom bar box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .consumeWindowInsets(
                            PaddingValues(
                                top = topInset + AhutOverlayBarHeight,
                            ),
                        )
                        .ahutSafeHorizontal()
                        .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
                        .consumeWindowInsets(WindowInsets.navigationBars),
                ) { content() }
                // Pads the full navigation bar inset, so the bottom bar sits above it. Even with
                // an empty bottomBar, this box keeps the bottom inset as its height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .ahutSafeHorizontal()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .consumeWindowInsets(WindowInsets.navigationBars),
                ) { bottomBar() }
            }
        }
    }
}

/**
 * 浮层顶部栏：返回按钮 + 标题 + 右侧 actions。
 */
@Composable
fun AhutOverlayTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // With the 40dp back button and 16dp vertical padding, the row measures status bar plus 72dp.
    // This matches AhutOverlayBarHeight while the title line stays under 40dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 10.dp, end = 20.dp, top = 16.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AhutOverlayBackButton(onClick = onBack)
        Box(modifier = Modifier.width(10.dp))
        // Weight 1f gives the title all leftover width, which pushes actions to the end. maxLines
        // 1 keeps the bar at one line.
        BasicText(
            text = title,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = AhutTokens.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 26.sp,
            ),
            maxLines = 1,
        )
        actions()
    }
}

/** 浮层返回按钮：Canvas 绘制的向左箭头。 */
@Composable
fun AhutOverlayBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // 50 means 50 percent corners, which turns the 40dp square into a circle.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(shape)
            .background(AhutTokens.glass)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp canvas is centered in the 40dp circle by contentAlignment.
        Canvas(modifier = Modifier.size(20.dp)) {
            drawArrowLeftGlyph(AhutTokens.textPrimary)
        }
    }
}

// 给不走 AhutOverlayScaffold 的浮层页用的轻量骨架：没有标准顶部栏，
// 但同样铺壁纸并提供 LocalAhutBackdrop。
@Composable
fun AhutLegacyOverlayScreen(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Has no shared blur path, so children always receive the plain layer backdrop.
    val backdrop = rememberLayerBackdrop()
    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(backdrop),
        ) {
            BackdropContent()
        }
        // Pads and consumes both the status bar and the navigation bar around content, plus the
        // horizontal safe area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .consumeWindowInsets(WindowInsets.statusBars)
                .ahutSafeHorizontal()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .consumeWindowInsets(WindowInsets.navigationBars),
        ) {
            CompositionLocalProvider(LocalAhutBackdrop provides backdrop) {
                content()
            }
        }
    }
}

/**
 * 横向「安全区」内边距：取 safeDrawing 的水平部分（左 / 右）并消费掉它们。
 */
@Composable
fun Modifier.ahutSafeHorizontal(): Modifier = this
    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
    .consumeWindowInsets(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))

/**
 * 浮层底部常驻控件要额外避让的系统底部区域：取导航条与 IME 底部 inset 的较大值，
 * 再加上视觉间距 [margin]。
 */
@Composable
fun ahutFloatingBottomInset(margin: Dp = 16.dp): Dp {
    // Compares pixels first, then converts once.
    val density = LocalDensity.current
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Example: at density 2 with a 48px navigation bar and a 600px keyboard, max is 600px, which
    // gives 300dp plus a 16dp margin, 316dp.
    return with(density) { maxOf(navBottom, imeBottom).toDp() } + margin
}

/**
 * 把浮层底部控件向上推到导航条 / 虚拟键盘之上。
 */
@Composable
fun Modifier.ahutFloatingBottom(margin: Dp = 16.dp): Modifier =
    this.padding(bottom = ahutFloatingBottomInset(margin))

/** 返回按钮用的向左箭头。 */
private fun DrawScope.drawArrowLeftGlyph(color: Color) {
    // All points are fractions of the canvas size. The arrow head runs from x 30 percent at
    // heights 28 and 72 percent to the tip at x 6 percent, mid-height, and the shaft runs from the
    // tip to x 94 percent. On a 40px canvas the stroke is 3.6px.
    val w = size.width; val h = size.height
    val stroke = w * 0.09f
    val x1 = w * 0.30f
    val x2 = w * 0.06f
    val midY = h * 0.5f
    drawLine(color, Offset(x1, h * 0.28f), Offset(x2, midY), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(x2, midY), Offset(x1, h * 0.72f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(x2, midY), Offset(w * 0.94f, midY), strokeWidth = stroke, cap = StrokeCap.Round)
}
