/*
 * Provides shared Compose building blocks for the app's glass-styled screens. These include
 * composition locals for background settings, style, backdrop and wallpaper brightness, colors
 * that follow the theme, and text, header, card, status and form widgets. GlassScreen is the root
 * of a page: it either reuses a Backdrop from LocalAhutBackdrop or draws the page background into
 * its own layer backdrop. In both cases it publishes the screen's window bounds through
 * LocalAhutBackdropViewport and hands a Backdrop to its content, which passes it on to AhutCard
 * and DropdownField. JwGate picks between JwLoginForm and the caller's content based on the stored
 * account, and reads the account again after a login succeeds.
 */
package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsPickerOption
import com.cyrovio.schedule.compose.uikit.DsSelectField
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.core.data.BackgroundStore
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropViewport
import com.kyant.backdrop.backdrops.SharedBlurBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.isRenderEffectSupported
import kotlinx.coroutines.launch

/**
 * Default used when no provider is set: enabled is false, so GlassScreen never picks the
 * pre-blurred backdrop under this default.
 */
val LocalAhutBackground = compositionLocalOf {
    BackgroundStore.State(
        enabled = false,
        imagePath = null,
        opacity = 0.35f,
        blur = 0f,
        radius = 0f,
    )
}

/**
 * 当前界面风格, 经 CompositionLocal 注入. 默认 "glass".
 */
val LocalAhutAppStyle = compositionLocalOf { "glass" }

/**
 * Null outside any GlassScreen; GlassScreen provides a viewport held by remember, so the same
 * instance stays provided across recompositions.
 */
val LocalAhutBackdropViewport = staticCompositionLocalOf<BackdropViewport?> { null }

// 外部提供的共享 Backdrop; null 时 GlassScreen 自建背景层.
val LocalAhutBackdrop = compositionLocalOf<Backdrop?> { null }

/**
 * 当前背景图的平均亮度 (0..1), -1 表示无背景图/未启用.
 * 未提供默认 -1.
 */
val LocalAhutWallpaperLuma = compositionLocalOf { -1f }

/**
 * Declared as getters, not stored values, so each read returns the token's current value rather
 * than one fixed when the file is first loaded.
 */
val palTextPrimary: Color get() = AhutTokens.textPrimary

val palTextBody: Color get() = AhutTokens.textBody

val palTextHelper: Color get() = AhutTokens.textHelper        // 辅助文字

// Accent/danger/green/orange follow the active theme.
val palAccent: Color get() = AhutTokens.primary

/**
 * Danger, green and orange choose one of two fixed colors by AhutTokens.isDark(), while accent is
 * taken straight from the theme's primary token.
 */
val palDanger: Color get() = if (AhutTokens.isDark()) Color(0xFFE58C88) else Color(0xFFC0423F)

val palGreen: Color get() = if (AhutTokens.isDark()) Color(0xFF5FC08D) else Color(0xFF2FA98C)

val palOrange: Color get() = if (AhutTokens.isDark()) Color(0xFFE0B45C) else Color(0xFFE08A3C)

/** Course hues (the DS palette's course inks, opaque) for previews that draw course bars. */
val coursePalette: List<Color> get() = com.cyrovio.schedule.compose.uikit.dsBuildPalette(AhutTokens.isDark()).courseColors.map { it.border.copy(alpha = 1f) }

// Other spellings of the colors above that screens use: muted and secondary text are the helper
// tone, and the capitalised names are the same getters.
val palTextMute: Color get() = palTextHelper
val palTextSecondary: Color get() = palTextHelper
val PalTextPrimary: Color @JvmName("getPalTextPrimaryAlias") get() = palTextPrimary
val PalTextHelper: Color @JvmName("getPalTextHelperAlias") get() = palTextHelper
val PalAccent: Color @JvmName("getPalAccentAlias") get() = palAccent
val PalDanger: Color @JvmName("getPalDangerAlias") get() = palDanger
val PalGreen: Color @JvmName("getPalGreenAlias") get() = palGreen
val PalOrange: Color @JvmName("getPalOrangeAlias") get() = palOrange

@Composable
fun AhutText(
    text: String,
    color: Color = palTextPrimary,
    size: Int = 13,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    // The other names screens give the size and weight; when set they win over size and weight.
    fontSize: Int? = null,
    fontWeight: FontWeight? = null,
    sizeSp: Int? = null,
    sp: Int? = null,
    fontSizeSp: Int? = null,
    textAlign: TextAlign? = null,
) {
    val size = fontSize ?: sizeSp ?: fontSizeSp ?: sp ?: size
    val weight = fontWeight ?: weight
    // Line height is always the font size plus 4 sp, so size 13 gives 17 sp lines. maxLines
    // defaults to unlimited, so overflow only matters when a caller sets a limit.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = size.sp, fontWeight = weight, lineHeight = (size + 4).sp, textAlign = textAlign ?: TextAlign.Unspecified),
        overflow = overflow,
        maxLines = maxLines,
    )
}

@Composable
fun AhutSectionTitle(text: String = "", modifier: Modifier = Modifier, title: String? = null) {
    val text = title ?: text
    // The section padding is chained after the caller's modifier, so it lies inside any padding
    // the caller already applied.
    AhutText(
        text = text,
        color = palTextPrimary,
        size = 15,
        weight = FontWeight.ExtraBold,
        modifier = modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp),
    )
}

/**
 * 板块页的统一标题行:
 *   [‹ 圆按钮 40dp] [大标题 size 22] [可选尾部按钮]
 */
@Composable
fun TabPageHeader(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The title gets weight 1 and maxLines 1, so it fills the space between the back button and
    // trailing content and is cut with an ellipsis rather than pushing trailing off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which turns the 40 dp square into a
        // circle; the background and click ripple are clipped to that circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(50))
                .background(AhutTokens.glass)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(20.dp)) { drawArrowBackGlyph(palTextPrimary) }
        }
        Spacer(Modifier.width(10.dp))
        AhutText(
            text = title,
            color = palTextPrimary,
            size = 22,
            weight = FontWeight.ExtraBold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // When trailing is null nothing is added and the weighted title still takes the full
        // remaining width.
        trailing?.invoke()
    }
}

/**
 * 板块页的操作带: 功能图标靠右排列.
 */
@Composable
fun TabPageActions(trailing: @Composable () -> Unit) {
    // Uses the same 10 dp start and 20 dp end padding as TabPageHeader, so right-aligned action
    // icons line up with the header's trailing content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 4.dp, end = 20.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        trailing()
    }
}

// 细直线左箭头: 两条斜线 + 一条横线, 线宽为宽度的 9%.
private fun DrawScope.drawArrowBackGlyph(color: Color) {
    // All points are fractions of the canvas size. For a 60 px wide canvas the stroke is 5.4 px
    // and the tip sits at x 3.6, mid-height. Both slanted strokes and the horizontal stroke start
    // at that tip, and round caps cover the joint.
    val w = size.width; val h = size.height; val s = w * 0.09f
    drawLine(color, Offset(w * 0.30f, h * 0.28f), Offset(w * 0.06f, h * 0.5f), strokeWidth = s, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.06f, h * 0.5f), Offset(w * 0.30f, h * 0.72f), strokeWidth = s, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.06f, h * 0.5f), Offset(w * 0.94f, h * 0.5f), strokeWidth = s, cap = StrokeCap.Round)
}

// 算壁纸平均亮度 (0..1), 每次切换 path 重算 (稀疏采样+降采样, 轻量).
// 加载失败/无壁纸 → -1.
@Composable
fun rememberWallpaperLuma(path: String?): Float = remember(path) {
    // A null or empty path returns -1 without touching the file. Any exception during decoding or
    // sampling is caught by runCatching and also gives -1.
    if (path.isNullOrEmpty()) -1f else runCatching {
        // Power-of-two sample size 16 shrinks each dimension by 16, so a 4000x3000 image decodes
        // to about 250x187.
        val opts = BitmapFactory.Options().apply { inSampleSize = 16 }
        // decodeFile returns null for a file it cannot decode; the labeled return then leaves the
        // runCatching block with -1.
        val bmp = BitmapFactory.decodeFile(path, opts) ?: return@runCatching -1f
        var sum = 0.0; var n = 0
        val step = 4
        // Reads every 4th pixel in both directions, so a 250x187 bitmap gives 63 x 47 = 2961
        // samples.
        for (y in 0 until bmp.height step step) for (x in 0 until bmp.width step step) {
            val p = bmp.getPixel(x, y)
            // The red, green and blue bytes are shifted out of the ARGB int; alpha is ignored. The
            // 0.299/0.587/0.114 weights add up to 1, so white gives 1.0, pure red gives 0.299 and
            // black gives 0.
            sum += ((p shr 16 and 0xFF) * 0.299 + (p shr 8 and 0xFF) * 0.587 + (p and 0xFF) * 0.114) / 255.0
            n++
        }
        // The bitmap is used only inside this block, so its pixel memory is freed before the
        // result is returned.
        bmp.recycle()
        // n is zero only for a bitmap with zero width or height; otherwise the result is the mean
        // sample brightness in 0..1.
        if (n == 0) -1f else (sum / n).toFloat()
    }.getOrDefault(-1f)
}

// Scales the glass tone's alpha by AhutTokens.wallpaperFactor; at factor ~1 the color is returned unchanged.
@Composable
fun glassTone(color: Color): Color {
    // For example, a factor of 0.6 turns alpha 0.5 into 0.3. Factors of 0.999 or above return the
    // same color object unchanged.
    val f = AhutTokens.wallpaperFactor
    return if (f >= 0.999f) color else color.copy(alpha = color.alpha * f)
}

/**
 * The page background that glass samples: the page color, and over it the user's wallpaper at its
 * opacity and blur when one is set (LocalAhutBackground). Screens draw it into their layer
 * backdrop.
 */
@Composable
fun BackdropContent() {
    val bg = LocalAhutBackground.current
    Box(Modifier.fillMaxSize().background(AhutTokens.bgPage)) {
        val path = bg.imagePath
        if (bg.enabled && path != null && bg.opacity > 0f) {
            // Decoded once per path; a file that fails to decode leaves the plain page color.
            val image = remember(path) {
                runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
            }
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (bg.blur > 0f) Modifier.blur(bg.blur.dp) else Modifier)
                        .alpha(bg.opacity),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

// 页面根容器: 有外部 Backdrop 时直接用它; 否则把背景绘进 LayerBackdrop,
// 开启壁纸且平台支持 RenderEffect 时改用预模糊的 SharedBlurBackdrop.
@Composable
fun GlassScreen(content: @Composable (Backdrop) -> Unit) {
    // When a shared Backdrop is provided, this screen only tracks its own bounds and skips all
    // local background layers.
    val externalBackdrop = LocalAhutBackdrop.current
    if (externalBackdrop != null) {
        // This branch keeps its own viewport, so content still gets this screen's bounds even
        // though the backdrop comes from a provider higher up.
        val externalViewport = remember { BackdropViewport() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { c ->
                    val pos = c.positionInWindow()
                    // Bounds are window-space pixels in the order left, top, right, bottom, and
                    // are refreshed each time the layout is positioned.
                    externalViewport.update(pos.x, pos.y, pos.x + c.size.width, pos.y + c.size.height)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalAhutBackdropViewport provides externalViewport) {
                content(externalBackdrop)
            }
        }
        // The early return means none of the layer, pre-blur or dispose setup below runs when an
        // external backdrop is used.
        return
    }

    val layerBackdrop = rememberLayerBackdrop()
    val viewport = remember { BackdropViewport() }
    // The spec's blur radius is a Dp, converted below to pixels with the current density.
    val spec = LocalGlassSpec.current
    val density = LocalDensity.current
    // The pre-blurred backdrop is used only when the image is enabled, its path is set, its
    // opacity is above zero and RenderEffect is supported. Otherwise content receives
    // layerBackdrop, even if sharedBg was built.
    val bg = LocalAhutBackground.current
    // 预模糊背景; 构造失败时为 null.
    val sharedBg = remember(layerBackdrop) { runCatching { SharedBlurBackdrop(layerBackdrop) }.getOrNull() }
    // 仅当开启背景图且平台支持 RenderEffect 时使用预模糊背景.
    val glassBg: SharedBlurBackdrop? = if (bg.enabled && bg.imagePath != null && bg.opacity > 0f &&
        isRenderEffectSupported()
    ) sharedBg else null

    // 模糊半径/背景键: 改了就重绘背景图层.
    val blurPx = with(density) { spec.blurRadius.toPx() }
    // Joins path, opacity, blur and radius, for example "/a.jpg|0.35|0.0|0.0", or "null|..." when
    // there is no path. Changing any one setting produces a new key for both background layers.
    val bgKey = bg.imagePath + "|" + bg.opacity + "|" + bg.blur + "|" + bg.radius

    // 离开时释放 SharedBlurBackdrop 持有的资源.
    DisposableEffect(sharedBg) {
        // sharedBg is keyed on layerBackdrop, so the old instance is released when it is replaced
        // or when the screen leaves composition. The safe call handles a failed construction.
        onDispose { sharedBg?.release() }
    }

    // bgPage is painted under every layer, so the page has a solid base when the wallpaper is off
    // or transparent.
    Box(
        modifier = Modifier.fillMaxSize().background(AhutTokens.bgPage).onGloballyPositioned { c ->
            val pos = c.positionInWindow()
            viewport.update(pos.x, pos.y, pos.x + c.size.width, pos.y + c.size.height)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The provider wraps the background layers and the content, so every descendant that reads
        // the viewport gets this screen's bounds.
        CompositionLocalProvider(
            LocalAhutBackdropViewport provides viewport,
        ) {
            // 背景图层绘进 layerBackdrop.
            Box(
                modifier = Modifier.fillMaxSize().layerBackdrop(layerBackdrop, bgKey),
                contentAlignment = Alignment.TopStart,
            ) {
                // Whatever BackdropContent draws is captured into layerBackdrop, and bgKey is
                // passed with it.
                BackdropContent()
            }
            // 预模糊: 把背景图渲染为模糊缓存.
            if (glassBg != null) {
                // glassBg was built from layerBackdrop, so this box must come after the background
                // layer. Content is composed last, so it sits on top of both layers.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(glassBg.preRenderModifier(blurPx, key = bgKey)),
                )
            }
            // 无预模糊背景时把 LayerBackdrop 交给内容.
            content(glassBg ?: layerBackdrop)
        }
    }
}

/**
 * strong takes priority over outlined, so passing both gives the strong values of 18 dp and
 * glassStrong. Only strong passes a border color; the other styles pass null. The 20/8 dp outer
 * padding is chained after the caller's modifier and fillMaxWidth.
 */
@Composable
fun AhutCard(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    // outlined = 低权重分组: 浅玻璃底.
    // strong = 更实的玻璃底 + 描边.
    // 默认 = 普通玻璃底.
    outlined: Boolean = false,
    strong: Boolean = false,
    cornerRadius: Dp = AhutTokens.cardRadius,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val m = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
    GlassPanel(
        backdrop = backdrop,
        modifier = m,
        cornerRadius = cornerRadius,
        if (strong) 18.dp else if (outlined) 12.dp else 14.dp,
        0.dp,
        0.dp,
        surfaceColor = if (strong) AhutTokens.glassStrong else if (outlined) AhutTokens.glassLight else AhutTokens.glass,
        surface = null,
        borderColor = if (strong) AhutTokens.glassBorderStrong else null,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Centres a spinner and label with 28 dp vertical padding; the label defaults to the Chinese
 * "loading" text.
 */
@Composable
fun LoadingCard(text: String = "加载中…") {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsSpinner(modifier = Modifier.size(18.dp), color = palAccent)
        Spacer(Modifier.width(12.dp))
        AhutText(text, palTextHelper, 13)
    }
}

/**
 * Padding before the clip acts as outer margin, and padding after the background is the inner gap.
 * The retry button appears only when onRetry is non-null.
 */
@Composable
fun ErrorCard(
    title: String,
    message: String,
    onRetry: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(palDanger.copy(alpha = 0.10f)).padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            AhutText(title, palDanger, 14, FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            AhutText(message, palDanger, 12)
            if (onRetry != null) {
                Spacer(Modifier.height(8.dp))
                AhutButton("重试", onRetry)
            }
        }
    }
}

/**
 * Uses the same margin, corner and padding layout as ErrorCard, on a neutral surface instead of
 * the danger tint.
 */
@Composable
fun EmptyHintCard(text: String = "", hint: String? = null, title: String? = null, body: String? = null) {
    // title and body are the other names screens give the text and the hint.
    val text = title ?: text
    val hint = body ?: hint
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(AhutTokens.surfaceAt(0.55f)).padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            AhutText(text, palTextPrimary, 13, FontWeight.Medium)
            // hint 为空时不渲染多余的 4dp 间距行.
            if (!hint.isNullOrEmpty()) {
                Spacer(Modifier.height(4.dp))
                AhutText(hint, palTextHelper, 11)
            }
        }
    }
}

/**
 * 行内操作药丸. 高亮态用强调色 active.
 */
@Composable
fun ActionChip(
    label: String = "",
    active: Boolean = false,
    // selected and text are the other names screens pass the state and label under.
    selected: Boolean = false,
    text: String? = null,
    onClick: () -> Unit,
) {
    val label = text ?: label
    val active = active || selected
    // Active state switches the fill to accent at 16 percent alpha and the label to bold accent.
    // Padding comes after clickable, so the whole pill is the touch target.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) palAccent.copy(alpha = 0.16f) else AhutTokens.surfaceAt(0.50f)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        AhutText(label, if (active) palAccent else palTextHelper, 12, if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * 文字下拉字段. options 为 (显示文字, 值) 对; 默认包在 AhutCard 里.
 */
@Composable
fun DropdownField(
    backdrop: Backdrop,
    label: String,
    options: List<Pair<String, String>>,
    selectedValue: String? = null,
    onSelect: (String) -> Unit = {},
    hint: String = "未选择",
    /** true 时直接渲染, 不套 AhutCard. */
    nested: Boolean = false,
    // The names other screens pass the selection, callback and hint under; null selects nothing.
    value: String? = null,
    selected: String? = null,
    onChange: ((String) -> Unit)? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
) {
    val selectedValue = selectedValue ?: value ?: selected ?: ""
    val onSelect = onChange ?: onSelect
    val hint = placeholder ?: hint
    // Each pair is split as (k, v) and handed to DsPickerOption in reversed order, v then k. The
    // same lambda is used in both branches, so the field looks identical whether nested or wrapped
    // in a card.
    val render: @Composable () -> Unit = {
        DsSelectField(
            label = label,
            options = options.map { (k, v) -> DsPickerOption(v, k) },
            selectedValue = selectedValue,
            onSelect = onSelect,
            placeholder = hint,
            enabled = enabled,
        )
    }
    if (nested) {
        Column(modifier = Modifier.fillMaxWidth()) { render() }
    } else {
        AhutCard(backdrop) { render() }
    }
}

/** 数字输入: 只保留数字字符. */
@Composable
fun NumberField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Keeps only characters for which isDigit is true, so "12a3" becomes "123"; signs and decimal
    // points are dropped. The filtered text is what reaches the caller.
    AhutTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() }) },
        placeholder = "",
        modifier = modifier,
        label = label,
        keyboardType = KeyboardType.Number,
    )
}

/**
 * 未登录时显示教务登录表单; 已登录时渲染 content, onLogout 清除已存账号并回到登录表单.
 */
@Composable
fun JwGate(jw: JwApi, content: @Composable (onLogout: () -> Unit) -> Unit) {
    // Without keys, the stored account is read only on first composition. After that, this state
    // changes only through the login callback and the logout lambda.
    var account by remember { mutableStateOf(jw.loadAccount()) }
    if (account == null) {
        // The login form gets its own GlassScreen, while content is rendered without one.
        GlassScreen { backdrop -> JwLoginForm(jw, backdrop) { account = jw.loadAccount() } }
    } else {
        // Logout clears the stored account first, then sets the state to null, which recomposes
        // the gate into the login form.
        content { jw.clearAccount(); account = null }
    }
}

/**
 * 教务登录表单. 「记住密码」默认勾选, 按勾选状态传给 login.
 */
@Composable
private fun JwLoginForm(api: JwApi, backdrop: Backdrop, onLogged: () -> Unit) {
    // This scope belongs to the form, so a login still running is cancelled if the form leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Username and password are prefilled from the stored account, if any, and are read only on
    // first composition.
    var username by androidx.compose.runtime.remember { mutableStateOf(api.loadAccount()?.account ?: "") }
    var password by androidx.compose.runtime.remember { mutableStateOf(api.loadAccount()?.password ?: "") }
    // The remember-password option starts checked; its value at the moment of the click is what
    // gets passed to login.
    var remember by androidx.compose.runtime.remember { mutableStateOf(true) }
    var isLoggingIn by androidx.compose.runtime.remember { mutableStateOf(false) }
    var loginError by androidx.compose.runtime.remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        AhutCard(backdrop) {
            AhutText("教务系统登录", palTextPrimary, 17, FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            AhutText("账号密码仅保存在本机，不会上传服务器。校内直连，校外/模拟器大概率不可达。", palTextHelper, 11)
            Spacer(Modifier.height(12.dp))
            AhutTextField(value = username, onValueChange = { username = it }, placeholder = "", modifier = Modifier.fillMaxWidth(), label = "学号")
            Spacer(Modifier.height(8.dp))
            AhutTextField(value = password, onValueChange = { password = it }, placeholder = "", modifier = Modifier.fillMaxWidth(), label = "密码", isPassword = true)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the box toggles the option; the check mark is drawn only while it is
                // checked.
                Box(modifier = Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)).background(if (remember) palAccent else AhutTokens.surfaceAt(0.7f)).clickable { remember = !remember }, contentAlignment = Alignment.Center) {
                    if (remember) AhutText("✓", DsColor.whiteOnColoredFill, 12, FontWeight.Bold)
                }
                Spacer(Modifier.width(8.dp))
                AhutText("记住密码，下次自动登录", palTextHelper, 12)
            }
            Spacer(Modifier.height(12.dp))
            if (loginError.isNotEmpty()) {
                AhutText(loginError, palDanger, 12)
                Spacer(Modifier.height(8.dp))
            }
            // While a login runs, the label changes and enabled is false, which blocks repeat
            // taps. isBlank rejects input that is only whitespace, but the strings are sent to
            // login as typed.
            AhutButton(if (isLoggingIn) "登录中…" else "登录", {
                if (username.isBlank() || password.isBlank()) {
                    loginError = "学号和密码不能为空"
                } else {
                    isLoggingIn = true
                    loginError = ""
                    scope.launch {
                        try {
                            // onLogged runs only if login returns without throwing. Any Exception
                            // shows its message, or its toString when the message is null, and
                            // finally clears the busy flag in both cases.
                            api.login(username, password, remember = remember)
                            onLogged()
                        }
                        catch (e: Exception) { loginError = e.message ?: e.toString() }
                        finally { isLoggingIn = false }
                    }
                }
            }, enabled = !isLoggingIn)
        }
    }
}
