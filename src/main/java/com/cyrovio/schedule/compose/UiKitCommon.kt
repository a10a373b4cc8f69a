/*
 * Small Compose controls that screens share: buttons, a loading row, a text field and a badge.
 * Each one turns a few flags into fixed colours, shapes and sizes taken from AhutTokens and the
 * pal* colours. Several parameters are aliases of one another, and each function folds them into
 * one local at its top before it draws anything. The primary button wraps the general button and
 * lays a spinner over it, and all visible text goes through AhutText.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsSpinner

/**
 * Each variant maps to one foreground, background and border triple in AhutButton.
 */
enum class AhutButtonVariant { Primary, Secondary, Glass, Outline, Danger, Success }

@Composable
fun AhutButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    variant: AhutButtonVariant = AhutButtonVariant.Primary, enabled: Boolean = true, small: Boolean = false,
    // compact is the other name of small; fullWidth/fillWidth stretch even a small button.
    compact: Boolean = false, fullWidth: Boolean = false, fillWidth: Boolean = false,
    // style and v name the variant; outlined and danger pick Outline and Danger; overlay is a glass
    // button sized to its label (for a row of buttons over the backdrop); autoSize sizes to the label.
    style: AhutButtonVariant? = null, v: AhutButtonVariant? = null,
    outlined: Boolean = false, danger: Boolean = false, overlay: Boolean = false, autoSize: Boolean = false,
) {
    // Precedence is style, then v, then danger, outlined and overlay, then the variant argument.
    // For example, danger and outlined both true gives Danger, and v = Glass with danger = true
    // gives Glass.
    val variant = style ?: v ?: when {
        danger -> AhutButtonVariant.Danger
        outlined -> AhutButtonVariant.Outline
        overlay -> AhutButtonVariant.Glass
        else -> variant
    }
    // Content-sized buttons keep the 50dp height but do not stretch to the row width.
    val contentSized = overlay || autoSize
    val small = small || compact
    // The triple is read as foreground, background, border. Danger and Success reuse the 0.95
    // surface but reset its alpha to 0.88.
    val (fg, bg, border) = when (variant) {
        AhutButtonVariant.Primary -> Triple(palAccent, AhutTokens.surfaceAt(0.95f), palAccent)
        AhutButtonVariant.Secondary -> Triple(palTextBody, AhutTokens.surfaceAt(0.95f), AhutTokens.border)
        AhutButtonVariant.Glass -> Triple(palTextPrimary, AhutTokens.glass, AhutTokens.glassBorder)
        AhutButtonVariant.Outline -> Triple(palAccent, Color.Transparent, palAccent)
        AhutButtonVariant.Danger -> Triple(AhutTokens.error, AhutTokens.surfaceAt(0.95f).copy(alpha = 0.88f), AhutTokens.error)
        AhutButtonVariant.Success -> Triple(Color(0xFF388E5C), AhutTokens.surfaceAt(0.95f).copy(alpha = 0.88f), AhutTokens.success)
    }
    val shape = if (small) RoundedCornerShape(22.dp) else RoundedCornerShape(10.dp)
    // The caller's modifier comes first. A small button is 40dp tall with width left to its
    // content, a content-sized one is 50dp, and otherwise it is 50dp and full width. fullWidth or
    // fillWidth then stretches any of these, so small plus fullWidth gives a 40dp full-width bar.
    val sized = modifier.then(if (small) Modifier.height(40.dp) else if (contentSized) Modifier.height(50.dp) else Modifier.height(50.dp).fillMaxWidth())
        .then(if (fullWidth || fillWidth) Modifier.fillMaxWidth() else Modifier)
    // Clipping comes before background, border and clickable, so the fill and the ripple follow
    // the rounded shape. The padding is applied last, so the tap area includes it.
    Row(
        modifier = sized
            .clip(shape)
            .background(bg)
            .then(Modifier.border(1.dp, border, shape))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (small) 16.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // A disabled button keeps its colours but fades the label to 45% alpha. The label is one
        // line at 14 or 16 sp.
        AhutText(
            text,
            if (enabled) fg else fg.copy(alpha = 0.45f),
            if (small) 14 else 16,
            FontWeight.SemiBold,
            modifier = Modifier,
            maxLines = 1
        )
    }
}

/** Full-width primary button that shows a spinner and stays disabled while [loading]. */
@Composable
fun AhutPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The Box stacks the spinner on top of the button. The spinner sits 18dp in from the start,
    // the same as the horizontal padding of a non-small button.
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // While loading, the label gets a trailing ellipsis and the button is disabled, so onClick
        // cannot fire again. The caller's modifier goes on the Box, not on the button.
        AhutButton(if (loading) "$text…" else text, onClick, enabled = enabled && !loading)
        if (loading) {
            DsSpinner(modifier = Modifier.align(Alignment.CenterStart).padding(start = 18.dp).size(18.dp), color = palAccent)
        }
    }
}

/** A centred spinner with a line of text under it, for a list that is still loading. */
@Composable
fun AhutLoadingIndicator(message: String = "加载中…", modifier: Modifier = Modifier) {
    // The spinner and its message sit 10dp apart, with 28dp of space above and below.
    Column(
        modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DsSpinner(modifier = Modifier.size(22.dp), color = palAccent)
        AhutText(message, palTextHelper, 13)
    }
}

/** 带可选上方标签、占位文字与尾部内容的输入框 */
@Composable
fun AhutTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    /** 输入框上方的标签 */
    label: String? = null,
    secure: Boolean = false,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    trailing: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    /** 外边框红色表示校验失败 */
    isError: Boolean = false,
    // Other names screens use: hint for the placeholder; password, isPassword and secret for secure.
    hint: String? = null,
    password: Boolean = false,
    isPassword: Boolean = false,
    secret: Boolean = false,
) {
    // A non-null hint replaces placeholder, and any one of the four secure flags turns on masking.
    val placeholder = hint ?: placeholder
    val secure = secure || password || isPassword || secret
    // The remembered interaction source is handed to BasicTextField below and read here for focus,
    // so the border reacts to focus across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val r = RoundedCornerShape(16.dp)
    // The border is 1dp only when the field is neither focused nor in error, and 1.5dp otherwise.
    val baseW = if (!focused && !isError) 1.dp else 1.5.dp
    // Error wins over focus, so a focused field that fails validation still shows the error
    // colour.
    val outlined = when {
        isError -> AhutTokens.error
        focused -> palAccent
        else -> AhutTokens.border
    }
    // Multi-line height is 26dp plus 20dp per line. For example, minLines 3 gives 86dp, and 0 or a
    // negative value counts as 1, giving 46dp.
    val innerH = if (singleLine) 50.dp else (26 + (20 * minLines.coerceAtLeast(1))).dp
    val labelTrail: (@Composable () -> Unit)? = trailing

    Column(modifier.fillMaxWidth()) {
        // The label row is skipped only for null; an empty string still adds its padding.
        if (label != null) {
            AhutText(
                label,
                palTextBody,
                12,
                weight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
            )
        }
        // 用 Row 承载尾部内容，输入区以 weight 占满剩余宽度
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = innerH)
                .clip(r)
                .background(AhutTokens.surfaceAt(if (enabled) 0.62f else 0.4f))
                .border(baseW, outlined, r)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top
        ) {
            // The weighted Box takes the width left after the trailing content is measured. The
            // placeholder is drawn beneath the text field in the same Box and vanishes once value
            // has a character.
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) {
                    AhutText(
                        placeholder,
                        AhutTokens.textHelper,
                        14
                    )
                }
                // In single-line mode the line limits are forced to 1. readOnly is fixed to false,
                // so enabled is the only way to block typing.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    readOnly = false,
                    textStyle = TextStyle(
                        color = palTextPrimary,
                        fontSize = 14.sp
                    ),
                    singleLine = singleLine,
                    maxLines = if (singleLine) 1 else maxLines,
                    minLines = if (singleLine) 1 else minLines.coerceAtLeast(1),
                    visualTransformation = if (secure) {
                        // Masking changes only what is shown; onValueChange still receives the
                        // real characters.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType,
                        imeAction = imeAction
                    ),
                    interactionSource = interaction,
                    cursorBrush = SolidColor(palAccent)
                )
            }
            // Trailing content is placed after the input at its own size, inside the same border.
            if (labelTrail != null) labelTrail()
        }
    }
}

/**
 * Each kind picks a background and text colour pair in AhutBadge.
 */
enum class AhutBadgeKind { Neutral, Primary, Success, Error, Warning, Info }

@Composable
fun AhutBadge(text: String, kind: AhutBadgeKind = AhutBadgeKind.Neutral, modifier: Modifier = Modifier) {
    // Most kinds use their token colour at 10% alpha as the background. Success, Error and Warning
    // draw text in a fixed hex colour instead of the token, while Neutral uses the surface at 0.45
    // with body text.
    val (bg, fg) = when (kind) {
        AhutBadgeKind.Neutral -> AhutTokens.surfaceAt(0.45f) to palTextBody
        AhutBadgeKind.Primary -> palAccent.copy(alpha = 0.1f) to palAccent
        AhutBadgeKind.Success -> AhutTokens.success.copy(alpha = 0.1f) to Color(0xFF388E5C)
        AhutBadgeKind.Error -> AhutTokens.error.copy(alpha = 0.1f) to Color(0xFFC0392B)
        AhutBadgeKind.Warning -> AhutTokens.warning.copy(alpha = 0.1f) to Color(0xFFB8860B)
        AhutBadgeKind.Info -> AhutTokens.info.copy(alpha = 0.1f) to AhutTokens.info
    }
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 3.dp)
    ) {
        AhutText(text, fg, 12, FontWeight.SemiBold, maxLines = 1)
    }
}
