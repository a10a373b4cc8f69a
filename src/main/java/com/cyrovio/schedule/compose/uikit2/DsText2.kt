/*
 * Maps each TypeRole to a concrete Compose TextStyle and builds a set of text composables on top
 * of that lookup. DsText2 resolves the role style with optional overrides, turns the truncation
 * mode into a TextOverflow and renders BasicText. The expandable, section title, key-value,
 * clipped and title-description composables all render through DsText2. DsMixedText2 and
 * DsNumericText2 call the style lookup directly, and DsTextButton2 uses the small button token
 * instead. The only state is the remembered expanded flag in DsExpandableText2.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.TextTruncator
import com.cyrovio.schedule.core.domain.a11y.TruncationMode
import com.cyrovio.schedule.core.domain.a11y.TypeRole
import com.cyrovio.schedule.core.domain.a11y.TypeScale

/**
 * v2 排版组件。
 */
@Composable
fun dsTextStyleOf(role: TypeRole): TextStyle = when (role) {
    // The when has no else branch, so every TypeRole value must be listed, and a new role will not
    // compile until it is mapped here. Several roles reuse a token under another name:
    // SectionTitle takes the row title style and Label takes the helper style.
    TypeRole.PageTitle -> DsType.pageTitle
    TypeRole.Title -> DsType.title
    TypeRole.SectionTitle -> DsType.rowTitle
    TypeRole.Body -> DsType.body
    TypeRole.Label -> DsType.helper
    TypeRole.Caption -> DsType.badge.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Normal)
    TypeRole.Numeric ->  DsType.wheelItem
    // Display is the page title scaled up to 28sp, with a 36sp line height so the larger glyphs
    // keep their spacing.
    TypeRole.Display -> DsType.pageTitle.copy(fontSize = 28.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.W800, lineHeight = 36.sp)
    TypeRole.BodyEmphasis -> DsType.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.W600)
    TypeRole.LabelStrong -> DsType.helper.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.W600)
    TypeRole.Overline -> DsType.badge.copy(fontSize = 10.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.W600, letterSpacing = 0.8.sp, lineHeight = 14.sp)
    TypeRole.Mono -> DsType.input.copy(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, lineHeight = 18.sp)
}

/** TypeRole 到 A11yRole 的默认映射。标题类为 Header；Numeric 为 Status；其余为 Group。 */
fun TypeRole.toA11yRole(): A11yRole = when (this) {
    // Unlike the style lookup, this when ends in else, so any role not listed here, including a
    // newly added one, quietly becomes Group.
    TypeRole.PageTitle,
    TypeRole.Title,
    TypeRole.SectionTitle,
    TypeRole.Display -> A11yRole.Header
    TypeRole.Numeric -> A11yRole.Status
    else -> A11yRole.Group
}

/**
 * 统一文字排版组件。
 *
 * 语义:
 * - 按 [role] 选择文字样式。
 * - [maxLines] 未显式给出时,沿用 [TypeScale.step] 的阶梯上限。
 * - [color] / [align] / [letterSpacing] 为空时使用样式自带的值。
 * - [heading] 为 true 时让屏幕阅读器当标题读。
 */
@Composable
fun DsText2(
    text: String,
    role: TypeRole = TypeRole.Body,
    modifier: Modifier = Modifier,
    maxLines: Int = TypeScale.step(role).maxLines,
    truncation: TruncationMode = TruncationMode.Tail,
    color: Color? = null,
    align: TextAlign? = null,
    heading: Boolean = false,
    letterSpacing: TextUnit? = null,
) {
    val base = dsTextStyleOf(role)
    // Each override falls back to the role style's own value, so passing null has the same effect
    // as leaving the argument out.
    val resolved = base.copy(
        color = color ?: base.color,
        textAlign = align ?: base.textAlign,
        letterSpacing = letterSpacing ?: base.letterSpacing,
    )
    // Only Clip maps to TextOverflow.Clip. Tail and every other mode, Middle included, become
    // Ellipsis, which Compose draws at the end. Cutting from the middle happens only when the text
    // is shortened beforehand, as DsClippedText2 does.
    val ellipsis = when (truncation) {
        TruncationMode.Clip -> TextOverflow.Clip
        else -> TextOverflow.Ellipsis
    }
    // The role's own header mapping is not used here; only heading = true passes A11yRole.Header,
    // and otherwise the role argument is null.
    BasicText(
        text = text,
        modifier = modifier.dsA11y(
            role = if (heading) A11yRole.Header else null,
            mergeDescendants = true,
        ),
        style = resolved,
        overflow = ellipsis,
        maxLines = maxLines,
    )
}

/**
 * 混合样式文字：多段文字拼成一个 AnnotatedString。
 *
 * - 所有段共用外层 BasicText 的 maxLines / overflow。
 * - 段的 role、color、bold 与基础样式不同时才叠加 SpanStyle。
 */
@Composable
fun DsMixedText2(
    segments: List<DsTextSegment>,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    truncation: TruncationMode = TruncationMode.Tail,
    align: TextAlign? = null,
    baseRole: TypeRole = TypeRole.Body,
) {
    // The base style is the outer BasicText style, so it supplies the line height and alignment
    // for the whole string, while spans only override character-level attributes.
    val base = dsTextStyleOf(baseRole)
    val builder = AnnotatedString.Builder()
    segments.forEach { seg ->
        // 与基础样式一致的段直接追加，不压入样式。
        if (!seg.bold && seg.role == baseRole && seg.color == null) {
            builder.append(seg.text)
        } else {
            // Only color, size, weight and letter spacing are copied from the segment's role. Its
            // font family and line height are not applied, so a Mono segment inside Body text
            // keeps the body font.
            val style = dsTextStyleOf(seg.role)
            val spanStyle = SpanStyle(
                color = seg.color ?: style.color,
                fontSize = style.fontSize,
                fontWeight = if (seg.bold) FontWeight.Bold else style.fontWeight,
                letterSpacing = style.letterSpacing,
            )
            // pushStyle returns the stack depth, and pop(index) in the finally block restores that
            // depth even if append throws. This keeps the style stack balanced, so the next
            // segment does not inherit this span.
            val index = builder.pushStyle(spanStyle)
            try {
                builder.append(seg.text)
            } finally {
                builder.pop(index)
            }
        }
    }
    val text = builder.toAnnotatedString()
    val ellipsis = when (truncation) {
        TruncationMode.Clip -> TextOverflow.Clip
        else -> TextOverflow.Ellipsis
    }
    BasicText(
        text = text,
        modifier = modifier,
        style = base.copy(color = base.color, textAlign = align ?: base.textAlign),
        overflow = ellipsis,
        maxLines = maxLines,
    )
}

/**
 * 可展开的长文字。
 *
 * - 折叠时最多显示 [collapsedLines] 行，展开后 maxLines 为 `Int.MAX_VALUE`。
 * - 仅当文字足够长时才显示展开/收起按钮。
 */
@Composable
fun DsExpandableText2(
    text: String,
    modifier: Modifier = Modifier,
    role: TypeRole = TypeRole.Body,
    collapsedLines: Int = 3,
    expandLabel: String = "展开",
    collapseLabel: String = "收起",
) {
    // Keyed on text, so new text collapses the view again; a change to collapsedLines alone keeps
    // the current state.
    var expanded by remember(text) { mutableStateOf(false) }
    val maxLines = if (expanded) Int.MAX_VALUE else collapsedLines
    androidx.compose.foundation.layout.Column(modifier = modifier) {
        DsText2(text = text, role = role, maxLines = maxLines)
        // 按每行约 8 个字符估算是否需要展开按钮。
        val needsToggle = remember(text, collapsedLines) { text.length > collapsedLines * 8 }
        // With the default of 3 lines the threshold is 24 characters: a 24-character text gets no
        // toggle, a 25-character one does, whatever its real rendered line count.
        if (needsToggle) {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(DsSpace.xs),
            )
            val label = if (expanded) collapseLabel else expandLabel
            // Clicking flips expanded, which on recomposition changes maxLines above and swaps the
            // button label.
            DsTextButton2(
                label = label,
                onClick = { expanded = !expanded },
                modifier = androidx.compose.ui.Modifier.dsA11y(
                    role = A11yRole.Button,
                    label = label,
                    mergeDescendants = true,
                ),
            )
        }
    }
}

/**
 * 章节标题 + 可选尾部内容。
 *
 * - 标题默认走 [TypeRole.SectionTitle]，最多两行，作为标题供无障碍读取。
 * - [trailing] 放在标题右侧。
 */
@Composable
fun DsSectionTitle2(
    title: String,
    modifier: Modifier = Modifier,
    role: TypeRole = TypeRole.SectionTitle,
    trailing: (@Composable () -> Unit)? = null,
) {
    // fillMaxWidth gives the row a fixed width, so the weighted title can take whatever the
    // trailing content leaves.
    androidx.compose.foundation.layout.Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Row measures the unweighted trailing content first, and the weight(1f) title gets the
        // rest. maxLines = 2 replaces the role's default line limit.
        DsText2(
            text = title,
            role = role,
            modifier = androidx.compose.ui.Modifier.weight(1f).dsA11y(
                role = A11yRole.Header,
                label = title,
                mergeDescendants = true,
            ),
            maxLines = 2,
        )
        // The spacer is added only with trailing content, so a title on its own has no empty gap
        // at its end.
        if (trailing != null) {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.width(DsSpace.sm),
            )
            trailing()
        }
    }
}

// === 数码等宽 文字 ===

/**
 * 数字文字：启用等宽数字（tnum），单行显示。
 *
 * - 默认 [TypeRole.Numeric]，默认右对齐。
 */
@Composable
fun DsNumericText2(
    text: String,
    modifier: Modifier = Modifier,
    role: TypeRole = TypeRole.Numeric,
    color: Color? = null,
    align: TextAlign = TextAlign.End,
) {
    val base = dsTextStyleOf(role)
    // The "tnum" feature turns on OpenType tabular figures, so every digit has the same advance
    // width and columns of changing numbers stay aligned. With maxLines = 1 and no overflow
    // argument, BasicText clips longer text.
    androidx.compose.foundation.text.BasicText(
        text = text,
        modifier = modifier,
        style = base.copy(
            color = color ?: dsTextStyleOf(role).color,
            textAlign = align,
            fontFeatureSettings = "tnum",
        ),
        maxLines = 1,
    )
}

/**
 * 键值行。
 *
 * - [label] 与 [value] 各占一半宽度，均为单行。
 * - [valueColor] 为空时使用值样式自带的颜色。
 * - 值文字的无障碍信息带上键和值。
 */
@Composable
fun DsKeyValueText2(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    labelRole: TypeRole = TypeRole.Label,
    valueRole: TypeRole = TypeRole.Body,
    valueColor: Color? = null,
) {
    // Both children have weight 1f, so after the sm spacing is taken out each text gets an equal
    // half of the remaining width.
    androidx.compose.foundation.layout.Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(DsSpace.sm),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        DsText2(
            text = label,
            role = labelRole,
            modifier = androidx.compose.ui.Modifier.weight(1f),
            maxLines = 1,
        )
        // The value's semantics carry the label as well, so a screen reader reads the pair as one
        // item. The label text itself gets no dsA11y.
        DsText2(
            text = value,
            role = valueRole,
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .dsA11y(label = label, value = value, mergeDescendants = true),
            maxLines = 1,
            color = valueColor,
        )
    }
}

/**
 * 按字符数裁切的单行文字。
 *
 * - 文字超过 [maxChars] 时按 [truncation] 裁切，默认保留首尾、裁掉中间。
 */
@Composable
fun DsClippedText2(
    text: String,
    maxChars: Int,
    modifier: Modifier = Modifier,
    role: TypeRole = TypeRole.Body,
    truncation: TruncationMode = TruncationMode.Middle,
) {
    // Keyed on all three inputs, so truncate runs again only when the text, the limit or the mode
    // changes.
    val clipped = remember(text, maxChars, truncation) {
        TextTruncator.truncate(text, maxChars, truncation)
    }
    // The shortened string still goes through DsText2 with its default Tail mode, so if it is too
    // wide for one line it also gets an ellipsis at the end.
    DsText2(text = clipped, role = role, modifier = modifier, maxLines = 1)
}

/**
 * 文字按钮。
 *
 * - 使用 `DsType.buttonSmall`，颜色默认 `primary`。
 * - 禁用时显示为半透明的辅助色，且不响应点击。
 * - a11y：[A11yRole.Button] + label = [label]。
 */
@Composable
fun DsTextButton2(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = DsColor.primary,
    enabled: Boolean = true,
) {
    // When disabled, the color argument is ignored and the helper color at 48% alpha is used
    // instead.
    val base = DsType.buttonSmall.copy(
        color = if (enabled) color else DsColor.textHelper.copy(alpha = 0.48f),
    )
    androidx.compose.foundation.text.BasicText(
        text = label,
        modifier = modifier
            .dsTouchTarget()
            .dsA11y(
                role = A11yRole.Button,
                label = label,
                states = if (enabled) emptySet() else setOf(
                    com.cyrovio.schedule.core.domain.a11y.A11yState.Disabled,
                ),
                mergeDescendants = true,
            )
            .then(
                if (enabled) {
                    // The click modifier is attached only when enabled, so a disabled button has
                    // no click handling at all, not just a blocked callback.
                    Modifier.androidxClickable(onClick)
                } else {
                    Modifier
                },
            ),
        style = base,
    )
}

private fun Modifier.androidxClickable(onClick: () -> Unit): Modifier =
    this.then(this.clickable(onClick = onClick))

/**
 * 标题 + 说明 文字对。
 *
 * - [title] 走 [TypeRole.SectionTitle]，最多两行；[desc] 走 [TypeRole.Label]，最多三行，为空时不显示。
 */
@Composable
fun DsTitleDesc2(
    title: String,
    desc: String?,
    modifier: Modifier = Modifier,
    titleRole: TypeRole = TypeRole.SectionTitle,
    descRole: TypeRole = TypeRole.Label,
) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(DsSpace.xxs),
    ) {
        DsText2(text = title, role = titleRole, maxLines = 2)
        // isNullOrEmpty treats null and "" alike and smart-casts desc to String. Because spacedBy
        // only spaces children that are present, leaving out the description adds no gap under the
        // title.
        if (!desc.isNullOrEmpty()) {
            DsText2(text = desc, role = descRole, maxLines = 3)
        }
    }
}
