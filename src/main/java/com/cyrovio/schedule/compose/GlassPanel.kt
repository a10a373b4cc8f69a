package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.SharedBlurBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow

/**
 * A glass surface over [backdrop]: the backdrop blurred by [blurRadius] (unless it is already a
 * pre-blurred [SharedBlurBackdrop]) and bent by a lens of [lensHeight]/[lensAmount] (none at 0),
 * under a [surfaceColor] fill (or the [surface] brush), a border, and the highlight and inner
 * shadow of LocalGlassSpec. Without RenderEffect (before Android 12) only the fill shows.
 */
@Composable
fun GlassPanel(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = AhutTokens.cardRadius,
    blurRadius: Dp = LocalGlassSpec.current.blurRadius,
    lensHeight: Dp = 0.dp,
    lensAmount: Dp = 0.dp,
    surfaceColor: Color = AhutTokens.glass,
    surface: Brush? = null,
    borderColor: Color? = null,
    shape: Shape = RoundedCornerShape(cornerRadius),
    content: @Composable BoxScope.() -> Unit,
) {
    val spec = LocalGlassSpec.current
    val density = LocalDensity.current
    val blurPx = with(density) { blurRadius.toPx() }
    val lensHeightPx = with(density) { lensHeight.toPx() }
    val lensAmountPx = with(density) { lensAmount.toPx() }
    val preBlurred = backdrop is SharedBlurBackdrop
    val border = borderColor ?: Color.White.copy(alpha = if (AhutTokens.isDark) spec.borderAlpha * 0.25f else spec.borderAlpha)
    Box(
        modifier = modifier
            .drawBackdrop(
                backdrop = backdrop,
                shape = { shape },
                effects = {
                    if (!preBlurred && blurPx > 0f) blur(blurPx)
                    if (lensHeightPx > 0f && lensAmountPx > 0f) lens(lensHeightPx, lensAmountPx)
                },
                highlight = if (spec.highlightAlpha > 0f) {
                    { Highlight.Default.copy(alpha = spec.highlightAlpha) }
                } else {
                    { null }
                },
                shadow = { null },
                innerShadow = if (spec.innerShadow) {
                    { InnerShadow.Default.copy(alpha = spec.innerShadowAlpha) }
                } else {
                    { null }
                },
                onDrawSurface = {
                    if (surface != null) drawRect(surface) else drawRect(surfaceColor)
                },
            )
            .border(1.dp, border, shape),
        content = content,
    )
}

/**
 * [GlassPanel] with its content padded by [contentPadding]; the stats card calls it with these
 * names.
 */
@JvmName("GlassPanelPadded")
@Composable
fun GlassPanel(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    radius: Dp = AhutTokens.cardRadius,
    contentPadding: Dp = 0.dp,
    lensHeight: Dp = 0.dp,
    lensAmount: Dp = 0.dp,
    surfaceOverride: Color = AhutTokens.glass,
    tint: Brush? = null,
    borderColor: Color? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    GlassPanel(
        backdrop = backdrop,
        modifier = modifier,
        cornerRadius = radius,
        lensHeight = lensHeight,
        lensAmount = lensAmount,
        surfaceColor = surfaceOverride,
        surface = tint,
        borderColor = borderColor,
    ) {
        Box(Modifier.padding(contentPadding), content = content)
    }
}

/** A glass card of any [shape], without the outer margins of AhutCard. */
@Composable
fun GlassCard(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(AhutTokens.cardRadius),
    content: @Composable BoxScope.() -> Unit,
) {
    GlassPanel(backdrop = backdrop, modifier = modifier, shape = shape, content = content)
}

/** A pill button on a plain glass fill, for actions beside page content. */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(AhutTokens.glassStrong)
            .border(1.dp, AhutTokens.glassBorderStrong, shape)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
