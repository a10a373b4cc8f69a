/*
 * Shared Compose pieces for the notification screens: a palette provider, a top bar, a list row
 * for a NotifyRecord, loading, empty and error views, and a primary button. NotifyDsTheme
 * publishes a palette through LocalDsPalette, so screens wrap the other pieces in it for any
 * descendant that reads that local. Every clickable here passes a remembered interaction source
 * with indication = null, so no ripple is drawn. Each one fires a haptic before its callback. The
 * empty and error views reuse NotifyPrimaryButton for their optional action.
 */
package com.cyrovio.schedule.compose.notify

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.LocalDsPalette
import com.cyrovio.schedule.compose.uikit.dsBuildPalette
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.dsTopBar
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.NotifyRecord

import kotlin.math.abs
import kotlin.math.sin

/**
 * Root theme wrapper — sets up the DS palette for themed components.
 */
@Composable
fun NotifyDsTheme(content: @Composable () -> Unit) {
    // The palette is remembered with the dark flag as its key, so dsBuildPalette runs again only
    // when the theme flips between light and dark.
    val dark = AhutTokens.isDark()
    val palette = remember(dark) { dsBuildPalette(dark) }
    CompositionLocalProvider(LocalDsPalette provides palette) {
        content()
    }
}

// ─────────────────────────────────────────────
// Top bar
// ─────────────────────────────────────────────

/**
 * Standardised top bar: 40dp back pill on the left, page title + optional
 * sub-label, trailing badge + optional action slot.
 */
@Composable
fun NotifyTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    badgeText: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Neutral,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The haptic function is remembered. The back pill calls it with VirtualKey before onBack.
    val haptic = rememberDsHaptic()
    // The colour is read here, during composition, so the Canvas draw block below captures a plain
    // value.
    val titleColor = DsColor.textTitle
    Row(
        modifier = modifier
            .fillMaxWidth()
            .dsTopBar(58.dp)
            .dsSafeHorizontal()
            .padding(start = 10.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back pill: 40dp pill, glass bg, hairline stroke
        val backInteraction = remember { MutableInteractionSource() }
        // The 40dp pill has a glass fill and a hairline border. Taps give a VirtualKey haptic and
        // then call onBack, with no ripple.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(DsShapes.pill)
                .background(DsColor.glass)
                .border(DsElevation.hairline, DsColor.glassBorder, DsShapes.pill)
                .clickable(
                    interactionSource = backInteraction,
                    indication = null,
                    onClick = { haptic(DsHapticType.VirtualKey); onBack() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Back arrow drawn as three strokes
            Canvas(modifier = Modifier.size(20.dp)) {
                // The canvas is square at 20dp, so the width s also scales the y coordinates. At
                // 20px, for example, the arrow tip sits at (1.2, 10).
                val s = size.width
                // The stroke is 9% of the side, so a 20px canvas gives 1.8px round-capped lines.
                val lw = s * 0.09f
                // This is the upper arm of the arrowhead, running from (0.30, 0.28) of the side
                // down to the tip at (0.06, 0.5).
                drawLine(
                    color = titleColor,
                    start = Offset(s * 0.30f, s * 0.28f),
                    end = Offset(s * 0.06f, s * 0.5f),
                    strokeWidth = lw,
                    cap = StrokeCap.Round,
                )
                // This is the lower arm, the mirror of the upper one across the horizontal centre
                // line y = 0.5.
                drawLine(
                    color = titleColor,
                    start = Offset(s * 0.06f, s * 0.5f),
                    end = Offset(s * 0.30f, s * 0.72f),
                    strokeWidth = lw,
                    cap = StrokeCap.Round,
                )
                // This is the shaft, running from the tip across to 0.94 of the width on the
                // centre line.
                drawLine(
                    color = titleColor,
                    start = Offset(s * 0.06f, s * 0.5f),
                    end = Offset(s * 0.94f, s * 0.5f),
                    strokeWidth = lw,
                    cap = StrokeCap.Round,
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // Title block
        Column(modifier = Modifier.weight(1f)) {
            // The enclosing Column has weight 1f, so it takes all width left over and pushes the
            // badge and trailing slot to the end. The title is clipped to one line.
            DsText(title, DsType.pageTitle, maxLines = 1)
            // A blank or whitespace-only subtitle is skipped, so the default "" leaves a
            // single-line title block.
            if (subtitle.isNotBlank()) {
                DsText(subtitle, DsType.helper.copy(fontSize = 11.sp), maxLines = 1)
            }
        }

        // The badge depends only on nullness, so an empty string still draws a badge. The 8dp gap
        // is added only together with the badge.
        if (badgeText != null) {
            DsBadge(badgeText, badgeKind)
            Spacer(Modifier.width(8.dp))
        }

        if (trailing != null) trailing()
    }
}

/**
 * This returns 28% of the current draw area's height, e.g. 28px for a 100px-tall canvas.
 */
private fun DrawScope.h0(): Float = size.height * 0.28f

// ─────────────────────────────────────────────
// Notification list row
// ─────────────────────────────────────────────

@Composable
fun NotifyRecordRow(
    record: NotifyRecord,
    onMarkRead: () -> Unit,
    modifier: Modifier = Modifier,
    timeText: String = "",
    onClick: (() -> Unit)? = null,
) {
    val haptic = rememberDsHaptic()
    val src = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = src, indication = null) {
                haptic(DsHapticType.VirtualKey)
                // A tap on an unread record only calls onMarkRead. onClick runs only once the
                // record is read, and if onClick is null a tap on a read row does nothing beyond
                // the haptic.
                if (record.read) onClick?.invoke() else onMarkRead()
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Leading unread dot; muted once the record is read.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (record.read) DsColor.bgPress else DsColor.primary)
        )
        Spacer(Modifier.width(10.dp))
        // This column takes the width left after the 8dp dot and the 10dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to the kind's label. Read records use the body colour,
                // not the title colour. Weight 1f makes the title ellipsize while timeText keeps
                // its natural width.
                DsText(
                    if (record.title.isNotBlank()) record.title else record.kind.label,
                    DsType.rowTitle.copy(
                        color = if (record.read) DsColor.textBody else DsColor.textTitle,
                        fontSize = 14.sp,
                    ),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // The time text is always laid out, even when it is the default empty string.
                DsText(timeText, DsType.helper.copy(fontSize = 11.sp), maxLines = 1)
            }
            // The body and its 3dp gap appear only for non-blank text, capped at two lines with an
            // ellipsis.
            if (record.body.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                DsText(
                    record.body,
                    DsType.helper.copy(fontSize = 11.5.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(5.dp))
            // The kind badge is always shown, so a record with a blank title shows its kind label
            // twice.
            DsBadge(record.kind.label, DsBadgeKind.Neutral)
        }
    }
}

// ─────────────────────────────────────────────
// State views
// ─────────────────────────────────────────────

/** Three-dot pulse loader. */
@Composable
fun NotifyLoadingState(
    message: String = "加载中…",
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "notify-loading")
    // phase runs from 0 to 1 over 900ms and then restarts at 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Restart,
        ),
        label = "notify-loading-phase",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each dot offsets phase by 0.22 per index. It maps abs(sin(π·x)) into an alpha
            // between 0.25 and 1. At phase 0 the three dots get about 0.25, 0.73 and 0.99. Because
            // abs(sin) repeats every π, phase 1 gives the same values as phase 0, so the Restart
            // does not cause a jump.
            repeat(3) { index ->
                val alpha = (0.25f + abs(sin((phase + index * 0.22f) * Math.PI.toFloat())) * 0.75f).toFloat()
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(DsColor.primary.copy(alpha = alpha))
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The message is centred and has no line limit.
        DsText(message, DsType.helper.copy(textAlign = TextAlign.Center))
    }
}

@Composable
fun NotifyEmptyState(
    glyph: String,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The glyph, title, message and optional button are stacked and centred horizontally.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph sits in a 64dp circle tinted with primarySoft and is drawn in the page-title
        // style in the primary colour.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(DsColor.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText(
                glyph,
                DsType.pageTitle.copy(color = DsColor.primary),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(16.dp))
        // The title may wrap to two lines. The message below it has no line limit.
        DsText(title, DsType.title.copy(textAlign = TextAlign.Center), maxLines = 2)
        Spacer(Modifier.height(8.dp))
        DsText(message, DsType.helper.copy(textAlign = TextAlign.Center))
        // The button needs both actionLabel and onAction. If either is null, the 18dp gap and the
        // button are both left out.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            NotifyPrimaryButton(actionLabel, onAction)
        }
    }
}

@Composable
fun NotifyErrorState(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The error badge follows the empty state's layout, with error colours and a fixed "!"
        // glyph.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(DsColor.errorSoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText(
                "!",
                DsType.pageTitle.copy(color = DsColor.error),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(16.dp))
        // The heading is a fixed string limited to one line, whatever message is passed.
        DsText("出错了", DsType.title.copy(textAlign = TextAlign.Center), maxLines = 1)
        Spacer(Modifier.height(8.dp))
        // A blank or whitespace-only message is replaced by a fixed default text shown in the
        // error text colour.
        DsText(
            message.ifBlank { "读取通知数据失败" },
            DsType.helper.copy(color = DsColor.errorText, textAlign = TextAlign.Center),
        )
        // The retry button and its gap appear only when onRetry is given, with a fixed label.
        if (onRetry != null) {
            Spacer(Modifier.height(18.dp))
            NotifyPrimaryButton("重试", onRetry)
        }
    }
}

// ─────────────────────────────────────────────
// Buttons
// ─────────────────────────────────────────────

@Composable
fun NotifyPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // This button uses a Confirm haptic, while the top bar and the row use VirtualKey.
    val haptic = rememberDsHaptic()
    val shape = DsShapes.sm
    val interaction = remember { MutableInteractionSource() }
    // The caller's modifier comes first, so its size constraints apply before the fixed 44dp
    // height. The width comes from the label plus 22dp on each side unless the caller sets one.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(if (enabled) DsColor.primary else DsColor.bgPress)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = { haptic(DsHapticType.Confirm); onClick() },
            )
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the label switches to the helper colour on a bgPress fill. clickable is
        // also disabled, so neither the haptic nor onClick fires.
        DsText(
            label,
            DsType.buttonSmall.copy(color = if (enabled) DsColor.onPrimary else DsColor.textHelper),
            maxLines = 1,
        )
    }
}
