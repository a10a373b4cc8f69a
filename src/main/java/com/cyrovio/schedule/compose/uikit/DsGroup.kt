package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 组之间的间距。 */
val DsGroupGap: Dp = 14.dp

/** 页面水平内边距。 */
val DsPageHPadding: Dp = 20.dp

/** Lower-case names of the two spacings above, as most screens spell them. */
@get:JvmName("dsGroupGap")
val dsGroupGap: Dp get() = DsGroupGap
@get:JvmName("dsPageHPadding")
val dsPageHPadding: Dp get() = DsPageHPadding

/** Horizontal padding of a row inside a group card; dividers between rows start after it. */
val DsGroupRowH: Dp get() = DsRowMetric.hPadding

/** DS 字号文字：用 `BasicText`，不依赖 Material。 */
@Composable
fun DsText(
    text: String,
    style: TextStyle? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    // type is the other name screens give the style, lines the other name of maxLines; without any
    // style the text is body text.
    type: TextStyle? = null,
    lines: Int? = null,
) {
    val style = style ?: type ?: DsType.body
    val maxLines = lines ?: maxLines
    // Ellipsis only takes effect when maxLines is limited. With the default Int.MAX_VALUE, the
    // text just wraps.
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        overflow = overflow,
        maxLines = maxLines,
    )
}

/** 标签 / 徽章。 */
@Composable
fun DsBadge(
    text: String,
    kind: DsBadgeKind? = DsBadgeKind.Neutral,
    modifier: Modifier = Modifier,
) {
    // A null kind (no emphasis chosen) draws as Neutral.
    val kind = kind ?: DsBadgeKind.Neutral
    val (bg, fg) = when (kind) {
        DsBadgeKind.Primary -> DsColor.primarySoft to DsColor.primary
        DsBadgeKind.Success -> DsColor.successSoft to DsColor.successText
        DsBadgeKind.Error -> DsColor.errorSoft to DsColor.errorText
        DsBadgeKind.Warning -> DsColor.warningSoft to DsColor.warningText
        DsBadgeKind.Info -> DsColor.infoSoft to DsColor.info
        DsBadgeKind.Neutral -> DsColor.bgPress to DsColor.textBody
    }
    // Padding comes after the background, so the pill colour also fills the space around the text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(DsRadius.pill))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        DsText(text = text, style = DsType.badge.copy(color = fg), maxLines = 1)
    }
}

/**
 * 分组列表分区表头：左对齐小标题，可在右侧带一个 Primary 徽章。
 */
@Composable
fun DsSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    badgeText: String? = null,
    // The other names screens give the trailing badge text (a count, a short note).
    count: String? = null,
    countText: String? = null,
    meta: String? = null,
    action: String? = null,
    trailingText: String? = null,
) {
    val badgeText = badgeText ?: count ?: countText ?: meta ?: action ?: trailingText
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 20.dp, top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        DsText(title, DsType.sectionHeader)
        // An empty string is still not null, so it shows a pill that holds only its padding.
        if (badgeText != null) {
            Box(modifier = Modifier.padding(start = 8.dp)) {
                DsBadge(badgeText, DsBadgeKind.Primary)
            }
        }
    }
}

/**
 * 分组列表卡片：圆角 + glassStrong 背景 + hairline 描边
 * （颜色取自 `DsElevation.glassBorderColor`），内容放在 `Column` 中。
 */
@Composable
fun DsGroupCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for the clip and the border, so the hairline follows the rounded
    // outline of the background.
    val shape = dsContinuousShape(DsRadius.group)
    // The clip comes before the background so the fill is cut to the shape. The border comes last
    // and is drawn on top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(width = DsElevation.hairline, color = DsElevation.glassBorderColor(true), shape = shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * 行内分隔线（1dp），inset 为左右两侧的缩进。深色用 [DsColor.lineSoft]，浅色用 `glassBorder`。
 */
@Composable
fun DsDivider(
    modifier: Modifier = Modifier,
    inset: Dp = 18.dp,
    // indent is the other name of inset; startInset indents the start side only.
    indent: Dp? = null,
    startInset: Dp? = null,
) {
    val inset = indent ?: inset
    // The colour is chosen during composition, so a theme change recolours the divider on
    // recomposition.
    val dividerColor = if (DsColor.isDark) DsColor.lineSoft else DsColor.glassBorder
    // Padding comes before height and background, so the line is drawn only inside the inset on
    // both sides. At 360dp wide with the default inset of 18dp, the line is 324dp long.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (startInset != null) Modifier.padding(start = startInset) else Modifier.padding(horizontal = inset))
            .height(1.dp)
            .background(dividerColor),
    )
}

/** 组尾留白。 */
@Composable
fun DsGroupBottomSpacer(height: Dp = 4.dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(height))
}
