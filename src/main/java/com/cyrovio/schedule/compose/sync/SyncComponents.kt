package com.cyrovio.schedule.compose.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.MergeType
import androidx.compose.material.icons.outlined.Schema
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.sync.CloudSyncPhase
import com.cyrovio.schedule.core.data.sync.FieldChoice
import com.cyrovio.schedule.core.data.sync.SyncRunStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The small building blocks the sync screens share: top bar, cards, rows, banners, buttons, bars.

private val syncTimeFormat = DateTimeFormatter.ofPattern("MM-dd HH:mm")

/** 0 or less means never: 「从未」; otherwise month-day hour:minute in the device's zone. */
fun formatSyncTime(epochMillis: Long): String =
    if (epochMillis <= 0L) "从未" else syncTimeFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/** Bytes as B / KB / MB with one decimal above a kilobyte. */
fun formatSyncBytes(bytes: Long): String = when {
    bytes < 1024L -> "${bytes.coerceAtLeast(0L)} B"
    bytes < 1024L * 1024L -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}

fun syncStatusBadgeKind(status: SyncRunStatus): DsBadgeKind = when (status) {
    SyncRunStatus.Succeeded -> DsBadgeKind.Success
    SyncRunStatus.PartiallySucceeded, SyncRunStatus.Retrying -> DsBadgeKind.Warning
    SyncRunStatus.Failed -> DsBadgeKind.Error
    SyncRunStatus.Running, SyncRunStatus.Pending -> DsBadgeKind.Primary
    SyncRunStatus.Cancelled, SyncRunStatus.Skipped -> DsBadgeKind.Neutral
}

fun syncChoiceBadgeKind(choice: FieldChoice): DsBadgeKind = when (choice) {
    FieldChoice.KeepLocal -> DsBadgeKind.Primary
    FieldChoice.KeepRemote -> DsBadgeKind.Info
    FieldChoice.KeepBoth -> DsBadgeKind.Warning
}

@Composable
fun SyncGlyph(kind: SyncGlyphKind, tint: Color = DsColor.textHelper, size: Dp = 20.dp, color: Color? = null) {
    val icon = when (kind) {
        SyncGlyphKind.Back -> Icons.AutoMirrored.Outlined.ArrowBack
        SyncGlyphKind.Chevron -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
        SyncGlyphKind.Cloud -> Icons.Outlined.Cloud
        SyncGlyphKind.Device -> Icons.Outlined.Smartphone
        SyncGlyphKind.Transfer -> Icons.AutoMirrored.Outlined.CompareArrows
        SyncGlyphKind.History -> Icons.Outlined.History
        SyncGlyphKind.Warning -> Icons.Outlined.WarningAmber
        SyncGlyphKind.Info -> Icons.Outlined.Info
        SyncGlyphKind.Check -> Icons.Outlined.CheckCircle
        SyncGlyphKind.Inbox -> Icons.Outlined.Inbox
        SyncGlyphKind.Loading -> Icons.Outlined.HourglassEmpty
        SyncGlyphKind.Conflict -> Icons.Outlined.MergeType
        SyncGlyphKind.Schema -> Icons.Outlined.Schema
    }
    Icon(icon, contentDescription = null, tint = color ?: tint, modifier = Modifier.size(size))
}

/** Title row with a back button; the optional text at the end (count, version, pending) shows as a pill. */
@Composable
fun SyncTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    trailing: String? = null,
    countText: String? = null,
    chip: String? = null,
    pillText: String? = null,
    subtitle: String? = null,
    onClose: (() -> Unit)? = null,
) {
    val close = onBack ?: onClose
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (close != null) {
            Box(Modifier.clip(RoundedCornerShape(50)).clickable(role = Role.Button, onClick = close).padding(6.dp)) {
                SyncGlyph(SyncGlyphKind.Back, tint = DsColor.textTitle, size = 22.dp)
            }
            Spacer(Modifier.width(6.dp))
        }
        Column(Modifier.weight(1f)) {
            DsText(title, style = DsType.title, maxLines = 1)
            subtitle?.let { DsText(it, style = DsType.helper, maxLines = 1) }
        }
        (trailing ?: countText ?: chip ?: pillText)?.let { DsBadge(it, DsBadgeKind.Primary) }
    }
}

@Composable
fun SyncCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    DsGroupCard(modifier = modifier.fillMaxWidth(), content = content)
}

@Composable
fun SyncMetaRow(label: String, value: String, valueColor: Color? = null, color: Color? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        DsText(label, style = DsType.rowDesc, modifier = Modifier.weight(1f), maxLines = 1)
        DsText(value, style = DsType.rowTitle.copy(color = valueColor ?: color ?: DsColor.textBody), maxLines = 2)
    }
}

/** A tappable row of the sync center: icon, title, detail, an optional badge and a chevron. */
@Composable
fun SyncEntryRow(
    title: String,
    detail: String,
    onClick: () -> Unit,
    badge: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Neutral,
    enabled: Boolean = true,
    leading: @Composable () -> Unit = {},
) {
    SyncCard(Modifier.alpha(if (enabled) 1f else 0.5f)) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                DsText(title, style = DsType.rowTitle, maxLines = 1)
                DsText(detail, style = DsType.rowDesc, maxLines = 2)
            }
            badge?.let { DsBadge(it, badgeKind); Spacer(Modifier.width(4.dp)) }
            SyncGlyph(SyncGlyphKind.Chevron, size = 18.dp)
        }
    }
}

/** Loading, empty, error or info block with an optional action. */
@Composable
fun SyncStateBlock(
    kind: SyncStateKind,
    title: String,
    desc: String? = null,
    text: String? = null,
    body: String? = null,
    description: String? = null,
    actionText: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val glyph = when (kind) {
        SyncStateKind.Loading -> SyncGlyphKind.Loading
        SyncStateKind.Empty -> SyncGlyphKind.Inbox
        SyncStateKind.Error -> SyncGlyphKind.Warning
        SyncStateKind.Info -> SyncGlyphKind.Info
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SyncGlyph(glyph, tint = if (kind == SyncStateKind.Error) DsColor.errorText else DsColor.textHelper, size = 32.dp)
        Spacer(Modifier.height(8.dp))
        DsText(title, style = DsType.rowTitle)
        (desc ?: text ?: body ?: description)?.let { DsText(it, style = DsType.helper) }
        val action = actionText ?: actionLabel
        if (action != null && onAction != null) {
            Spacer(Modifier.height(10.dp))
            SyncSecondaryButton(action, onAction)
        }
    }
}

@Composable
private fun SyncBanner(text: String, fg: Color, bg: Color, action: String?, onAction: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsText(text, style = DsType.helper.copy(color = fg), modifier = Modifier.weight(1f))
        if (action != null && onAction != null) SyncMiniButton(action, onClick = onAction)
    }
}

@Composable
fun SyncErrorBanner(message: String, onRetry: (() -> Unit)? = null, onAction: (() -> Unit)? = null) =
    SyncBanner(message, DsColor.errorText, DsColor.errorSoft, "重试", onRetry ?: onAction)

@Composable
fun SyncNoticeBanner(text: String) = SyncBanner(text, DsColor.warningText, DsColor.warningSoft, null, null)

@Composable
private fun SyncButton(text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, fg: Color, bg: Color, small: Boolean) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 14.dp, vertical = if (small) 6.dp else 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(text, style = (if (small) DsType.buttonSmall else DsType.button).copy(color = fg), maxLines = 1)
    }
}

@Composable
fun SyncPrimaryButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
) = SyncButton(text ?: label.orEmpty(), onClick, modifier, enabled, DsColor.whiteOnColoredFill, DsColor.primary, small = false)

@Composable
fun SyncSecondaryButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    destructive: Boolean = false,
    primary: Boolean = false,
    label: String? = null,
    enabled: Boolean = true,
) {
    val fg = when {
        danger || destructive -> DsColor.errorText
        primary -> DsColor.whiteOnColoredFill
        else -> DsColor.primary
    }
    val bg = when {
        danger || destructive -> DsColor.errorSoft
        primary -> DsColor.primary
        else -> DsColor.primarySoft
    }
    SyncButton(text ?: label.orEmpty(), onClick, modifier, enabled, fg, bg, small = false)
}

@Composable
fun SyncMiniButton(text: String, onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false) =
    SyncButton(text, onClick, Modifier, enabled, if (danger) DsColor.errorText else DsColor.primary,
        if (danger) DsColor.errorSoft else DsColor.primarySoft, small = true)

@Composable
fun SyncProgressBar(progress: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(DsColor.primarySoft)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(50)).background(DsColor.primary))
    }
}

/** Used / limit as a bar; past 90% it turns to the warning colour. */
@Composable
fun SyncQuotaBar(used: Long, limit: Long) {
    val ratio = if (limit <= 0L) 0f else (used.toDouble() / limit).coerceIn(0.0, 1.0).toFloat()
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(DsColor.primarySoft)) {
        Box(Modifier.fillMaxWidth(ratio).height(6.dp).clip(RoundedCornerShape(50)).background(if (ratio > 0.9f) DsColor.warning else DsColor.primary))
    }
}

/** The busy phases of a sync in order, the current one highlighted. */
@Composable
fun SyncPhaseStrip(phase: CloudSyncPhase) {
    val steps = CloudSyncPhase.values().filter { it.busy }
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        steps.forEach { step ->
            DsBadge(step.label, if (step == phase) DsBadgeKind.Primary else DsBadgeKind.Neutral)
        }
    }
}
