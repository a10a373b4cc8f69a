/*
 * Shared Compose pieces for platform capability and diagnostic screens, built on the design-system
 * primitives with fixed paddings and text sizes. Capability status and diagnostic severity values
 * are turned into badge kinds or color pairs through exhaustive when expressions, so a new enum
 * constant fails to compile until every mapping covers it. The report and issue rows show detail
 * and remedy text only when it is non-blank. The empty and error states both use
 * PlatformActionButton for their single action. The only state held here is the scroll state
 * remembered inside the matrix header.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.core.data.platform.CapabilityReport
import com.cyrovio.schedule.core.data.platform.CapabilityStatus
import com.cyrovio.schedule.core.data.platform.DiagnosticIssue
import com.cyrovio.schedule.core.data.platform.DiagnosticSeverity
import com.cyrovio.schedule.core.data.platform.PlatformCapability

/**
 * Same value as the design system's group gap, so platform cards are spaced like other grouped
 * cards.
 */
val PlatformGroupGap: Dp = dsGroupGap

/**
 * 区段卡：标题 + 可选副标题 + 可选徽章 + 可选右侧内容。
 */
@Composable
fun PlatformSectionCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badgeText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The header row always comes before the divider and the caller's content, so the content sits
    // under a divider even when no subtitle, badge or trailing slot is given.
    DsGroupCard(modifier = modifier) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column whatever width the badge and trailing slot leave,
            // so a long title wraps to at most two lines instead of pushing the badge out of the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                DsText(title, com.cyrovio.schedule.compose.uikit.DsType.rowTitle, maxLines = 2)
                // isNullOrBlank skips both null and whitespace-only subtitles, so the 3dp spacer
                // is added only when text follows it.
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(3.dp))
                    DsText(subtitle, com.cyrovio.schedule.compose.uikit.DsType.rowDesc, maxLines = 3)
                }
            }
            // Each optional element brings its own 8dp leading spacer. With a badge and no
            // trailing slot there is one gap, and with neither there is none.
            if (badgeText != null) { Spacer(Modifier.width(8.dp)); DsBadge(badgeText, DsBadgeKind.Neutral) }
            if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
        }
        DsDivider()
        content()
        DsGroupBottomSpacer()
    }
}

@Composable
fun PlatformSectionTitle(title: String, badgeText: String? = null) { DsSectionHeader(title, trailingText = badgeText) }

@Composable
fun PlatformStatRow(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color? = null) {
    androidx.compose.foundation.layout.Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        DsText(label, com.cyrovio.schedule.compose.uikit.DsType.body, modifier = Modifier.weight(1f), maxLines = 2)
        DsText(value,
            com.cyrovio.schedule.compose.uikit.DsType.body.copy(color = valueColor ?: com.cyrovio.schedule.compose.uikit.DsColor.textTitle,
                fontSize = 14.sp, fontWeight = FontWeight.W700), maxLines = 1)
    }
}

@Composable
fun PlatformStatusBadge(status: CapabilityStatus) {
    // DISABLED and UNKNOWN both map to Neutral, so in the badge only status.label tells them
    // apart.
    val kind = when (status) {
        CapabilityStatus.AVAILABLE -> DsBadgeKind.Success
        CapabilityStatus.BLOCKED  -> DsBadgeKind.Warning
        CapabilityStatus.DISABLED -> DsBadgeKind.Neutral
        CapabilityStatus.UNSUPPORTED -> DsBadgeKind.Info
        CapabilityStatus.UNKNOWN -> DsBadgeKind.Neutral
    }
    DsBadge(status.label, kind)
}

@Composable
fun PlatformSeverityBadge(severity: DiagnosticSeverity) {
    // Each severity has its own badge kind: ERROR is Error, WARNING is Warning and INFO is Info.
    val kind = when (severity) {
        DiagnosticSeverity.ERROR -> DsBadgeKind.Error
        DiagnosticSeverity.WARNING -> DsBadgeKind.Warning
        DiagnosticSeverity.INFO -> DsBadgeKind.Info
    }
    DsBadge(severity.label, kind)
}

@Composable
fun PlatformCapabilityRow(
    report: CapabilityReport,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is given, so rows without a handler get no
    // click handling or ripple. It is chained before padding, so the whole padded row responds to
    // taps.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(clickModifier)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The status badge is always shown. The trailing slot, if given, follows it after an 8dp
        // gap.
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = report.capability.label,
                style = com.cyrovio.schedule.compose.uikit.DsType.rowTitle.copy(fontSize = 15.sp),
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            PlatformStatusBadge(report.status)
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
        }
        // An empty or whitespace-only detail is skipped entirely rather than leaving a blank line
        // in the 4dp-spaced column.
        if (report.detail.isNotBlank()) {
            DsText(report.detail, com.cyrovio.schedule.compose.uikit.DsType.helper, maxLines = 4)
        }
        // The "建议：" prefix is added only with a non-blank remedy, so the prefix never appears
        // alone.
        if (report.remedy.isNotBlank()) {
            DsText(
                text = "建议：" + report.remedy,
                style = com.cyrovio.schedule.compose.uikit.DsType.helper.copy(color = com.cyrovio.schedule.compose.uikit.DsColor.textHelper),
                maxLines = 3,
            )
        }
    }
}

@Composable
fun PlatformIssueRow(
    issue: DiagnosticIssue,
    modifier: Modifier = Modifier,
) {
    // Same layout as the capability row, but with no click or trailing slot. Detail may run to
    // five lines, and the remedy is prefixed "处理：" in the primary color.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title takes the weighted width so the severity badge stays pinned at the right end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = issue.title,
                style = com.cyrovio.schedule.compose.uikit.DsType.rowTitle.copy(fontSize = 15.sp),
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            PlatformSeverityBadge(issue.severity)
        }
        if (issue.detail.isNotBlank()) {
            DsText(issue.detail, com.cyrovio.schedule.compose.uikit.DsType.helper, maxLines = 5)
        }
        if (issue.remedy.isNotBlank()) {
            DsText(
                text = "处理：" + issue.remedy,
                style = com.cyrovio.schedule.compose.uikit.DsType.helper.copy(color = com.cyrovio.schedule.compose.uikit.DsColor.primary),
                maxLines = 3,
            )
        }
    }
}

@Composable
fun PlatformMatrixCell(status: CapabilityStatus, modifier: Modifier = Modifier) {
    // The pair is the tinted background first and the text color second. DISABLED and UNKNOWN
    // share the bgPress background and differ only in text color, textBody versus textHelper.
    val (soft, text) = when (status) {
        CapabilityStatus.AVAILABLE -> com.cyrovio.schedule.compose.uikit.DsColor.successSoft to com.cyrovio.schedule.compose.uikit.DsColor.successText
        CapabilityStatus.BLOCKED -> com.cyrovio.schedule.compose.uikit.DsColor.warningSoft to com.cyrovio.schedule.compose.uikit.DsColor.warningText
        CapabilityStatus.DISABLED -> com.cyrovio.schedule.compose.uikit.DsColor.bgPress to com.cyrovio.schedule.compose.uikit.DsColor.textBody
        CapabilityStatus.UNSUPPORTED -> com.cyrovio.schedule.compose.uikit.DsColor.infoSoft to com.cyrovio.schedule.compose.uikit.DsColor.info
        CapabilityStatus.UNKNOWN -> com.cyrovio.schedule.compose.uikit.DsColor.bgPress to com.cyrovio.schedule.compose.uikit.DsColor.textHelper
    }
    // Padding comes before height and clip, so the 2dp acts as an outer margin around a 28dp
    // rounded tint. The cell sets no width of its own, so its width comes from the caller's
    // modifier.
    Box(
        modifier = modifier
            .padding(2.dp)
            .height(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(soft),
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = status.label,
            style = com.cyrovio.schedule.compose.uikit.DsType.badge.copy(fontSize = 11.sp, color = text),
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun PlatformMatrixHeader(
    capabilities: List<PlatformCapability>,
    modifier: Modifier = Modifier,
) {
    // horizontalScroll is chained before padding, so the padding scrolls with the labels. The
    // scroll state is remembered locally and is not shared with any other row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label gets a fixed 92dp box with 4dp between boxes. An empty list leaves only the
        // padded, empty row.
        for (capability in capabilities) {
            Box(
                modifier = Modifier.width(92.dp).heightIn(min = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels wrap to two lines and are then ellipsized, so the 92dp column width never
                // grows.
                DsText(
                    text = capability.label,
                    style = com.cyrovio.schedule.compose.uikit.DsType.badge.copy(fontSize = 11.sp, color = com.cyrovio.schedule.compose.uikit.DsColor.textHelper),
                    maxLines = 2,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun PlatformLoadingState(message: String = "正在检测系统能力…") {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The spinner is fixed at 18dp and tinted with the primary color, above the helper-styled
        // message.
        DsSpinner(modifier = Modifier.size(18.dp), color = com.cyrovio.schedule.compose.uikit.DsColor.primary)
        DsText(message, com.cyrovio.schedule.compose.uikit.DsType.helper)
    }
}

@Composable
fun PlatformEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 62dp pill-clipped circle on primarySoft holds a single glyph as the empty-state mark.
        Box(
            modifier = Modifier
                .size(62.dp)
                .clip(com.cyrovio.schedule.compose.uikit.DsShapes.pill)
                .background(com.cyrovio.schedule.compose.uikit.DsColor.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText("检", com.cyrovio.schedule.compose.uikit.DsType.pageTitle.copy(color = com.cyrovio.schedule.compose.uikit.DsColor.primary), maxLines = 1)
        }
        DsText(title, com.cyrovio.schedule.compose.uikit.DsType.title, maxLines = 2)
        DsText(message, com.cyrovio.schedule.compose.uikit.DsType.helper, maxLines = 5)
        // Both actionLabel and onAction must be non-null. If only one is given, no button is
        // shown.
        if (actionLabel != null && onAction != null) {
            // 空态主操作：实心主色按钮。
            PlatformActionButton(actionLabel, onAction, primary = true)
        }
    }
}

@Composable
fun PlatformErrorState(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Built like the empty-state mark, but on errorSoft with an error-colored "!" glyph.
        Box(
            modifier = Modifier
                .size(62.dp)
                .clip(com.cyrovio.schedule.compose.uikit.DsShapes.pill)
                .background(com.cyrovio.schedule.compose.uikit.DsColor.errorSoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText("!", com.cyrovio.schedule.compose.uikit.DsType.pageTitle.copy(color = com.cyrovio.schedule.compose.uikit.DsColor.error), maxLines = 1)
        }
        DsText("检测失败", com.cyrovio.schedule.compose.uikit.DsType.title)
        DsText(
            text = message.ifBlank { "请稍后重试" },
            style = com.cyrovio.schedule.compose.uikit.DsType.helper.copy(color = com.cyrovio.schedule.compose.uikit.DsColor.errorText),
        )
        // The retry button uses the non-primary outlined style, unlike the empty-state action.
        if (onRetry != null) {
            PlatformActionButton("重新检测", onRetry, primary = false)
        }
    }
}

/** 带描边的操作按钮；primary 时为主色实心，否则为浅色底。 */
@Composable
fun PlatformActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    // One shape is used for both clip and border, so the outline follows the 14dp rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // For primary, background and border are both DsColor.primary with onPrimary text. Otherwise
    // the button uses surface95, the border color and textTitle.
    val bg = if (primary) com.cyrovio.schedule.compose.uikit.DsColor.primary else com.cyrovio.schedule.compose.uikit.DsColor.surface95
    val border = if (primary) com.cyrovio.schedule.compose.uikit.DsColor.primary else com.cyrovio.schedule.compose.uikit.DsColor.border
    val textColor = if (primary) com.cyrovio.schedule.compose.uikit.DsColor.onPrimary else com.cyrovio.schedule.compose.uikit.DsColor.textTitle
    // clickable comes after clip, so the ripple stays inside the rounded shape. When enabled is
    // false, taps are ignored but the colors stay the same.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(shape)
            .background(bg)
            .border(com.cyrovio.schedule.compose.uikit.DsElevation.hairline, border, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(label, com.cyrovio.schedule.compose.uikit.DsType.buttonSmall.copy(color = textColor, fontSize = 14.sp), maxLines = 1)
    }
}

@Composable
fun PlatformPageBackground(modifier: Modifier = Modifier) {
    // Takes no content and only fills the available size with the page background color.
    Box(modifier = modifier.fillMaxSize().background(com.cyrovio.schedule.compose.uikit.DsColor.bgPage))
}
