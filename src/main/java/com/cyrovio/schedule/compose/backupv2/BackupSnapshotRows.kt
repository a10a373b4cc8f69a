/*
 * Renders one backup snapshot as a Compose row, which has a title with an optional badge when the
 * snapshot is the latest, then status and redaction badges beside metadata text, then either a
 * busy spinner or three equal-width action pills. BackupActionPill draws a clickable rounded box
 * whose colors come from BackupActionStyle. It shifts slightly toward its text color while
 * pressed, fades when disabled, and fires a haptic before the caller's click. Two helpers turn
 * epoch milliseconds into local date-time text and byte counts into B/KB/MB/GB text. Both return
 * fixed placeholder text for out-of-range input.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * busyLabel decides what fills the action area. When it is non-null, the three pills are replaced
 * by a spinner and that label, so no action can be tapped while work runs. actionsEnabled only
 * matters when the pills are shown, where it dims and disables all three together.
 */
@Composable
internal fun BackupSnapshotRow(
    snapshot: BackupSnapshotUi,
    isLatest: Boolean,
    actionsEnabled: Boolean,
    busyLabel: String?,
    onInspect: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = snapshot.name,
                style = DsType.rowTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (isLatest) {
                Spacer(Modifier.width(6.dp))
                DsBadge("最新", DsBadgeKind.Primary)
            }
        }
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsBadge(snapshot.status.label, snapshot.status.badgeKind)
            // The redaction badge appears only for a positive count, so zero or negative counts
            // hide it.
            if (snapshot.redactedCount > 0) {
                Spacer(Modifier.width(6.dp))
                DsBadge("已脱敏 ${snapshot.redactedCount}", DsBadgeKind.Info)
            }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the metadata only the width left after the badges, so long text
            // wraps to two lines and then ellipsizes instead of pushing the badges aside.
            Text(
                text = snapshot.metadataLine,
                style = DsType.rowDesc,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(11.dp))
        if (busyLabel != null) {
            BackupRowBusy(busyLabel)
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All three pills get equal weight, so they split the row width evenly whatever
                // their label lengths.
                BackupActionPill("校验", onInspect, Modifier.weight(1f), BackupActionStyle.Soft, actionsEnabled)
                BackupActionPill("恢复", onRestore, Modifier.weight(1f), BackupActionStyle.Primary, actionsEnabled)
                BackupActionPill("删除", onDelete, Modifier.weight(1f), BackupActionStyle.Danger, actionsEnabled)
            }
        }
    }
}

/**
 * The 34dp height matches a compact pill, so the row keeps the same height when it switches
 * between busy and action states.
 */
@Composable
private fun BackupRowBusy(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsSpinner(modifier = Modifier.size(18.dp), tint = DsColor.primary)
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            style = DsType.rowDesc.copy(color = DsColor.primary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun BackupActionPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BackupActionStyle = BackupActionStyle.Soft,
    enabled: Boolean = true,
    compact: Boolean = true,
) {
    val haptic = rememberDsHaptic()
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to clickable below, and indication is null there, so
    // the background tint computed from this state is the only press feedback.
    val pressed by interactionSource.collectIsPressedAsState()
    val radius = if (compact) DsRadius.xs else DsRadius.sm
    val shape = RoundedCornerShape(radius)
    val background = when (style) {
        BackupActionStyle.Primary -> DsColor.primary
        BackupActionStyle.Soft -> DsColor.primarySoft
        BackupActionStyle.Danger -> DsColor.errorSoft
    }
    val contentColor = when (style) {
        BackupActionStyle.Primary -> DsColor.onPrimary
        BackupActionStyle.Soft -> DsColor.primary
        BackupActionStyle.Danger -> DsColor.errorText
    }
    val border = when (style) {
        BackupActionStyle.Primary -> DsColor.primary
        BackupActionStyle.Soft -> DsColor.primary.copy(alpha = 0.45f)
        BackupActionStyle.Danger -> DsColor.error
    }
    // Blends 10% toward the content color while pressed. For example, a Primary pill moves from
    // primary toward onPrimary. A disabled pill keeps its plain background.
    val pressedBackground = if (pressed && enabled) lerp(background, contentColor, 0.1f) else background
    Box(
        modifier = modifier
            .height(if (compact) 34.dp else 44.dp)
            .clip(shape)
            .background(pressedBackground)
            .border(1.dp, border, shape)
            .alpha(if (enabled) 1f else 0.42f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = {
                    haptic(DsHapticType.VirtualKey)
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = if (compact) DsType.badge.copy(color = contentColor) else DsType.buttonSmall.copy(color = contentColor),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Built once when the file's top-level values initialize, so it keeps the default locale and
 * system zone read at that moment.
 */
private val BACKUP_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    .withZone(ZoneId.systemDefault())

internal fun formatBackupTime(epochMillis: Long): String {
    // Zero and negative timestamps both count as unknown and return the placeholder instead of a
    // 1970-era date.
    if (epochMillis <= 0L) return "未知时间"
    return BACKUP_TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Divides by 1024 per unit step. For example, 1536 bytes gives 1.5 and prints "1.5 KB", while
 * 10485760 bytes gives 10240 KB, then 10.0, and prints "10 MB".
 */
internal fun formatBackupBytes(bytes: Long): String {
    if (bytes < 0L) return "未知大小"
    if (bytes < 1024L) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var unitIndex = 0
    // The loop stops at GB, so larger sizes stay in GB; for example, 2 TiB prints "2048 GB".
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }
    // Values of 9.95 and above would print "10.0" or longer with one decimal, so they switch to
    // whole numbers, with 9.96 rounding to "10". Locale.US keeps the decimal separator a period
    // whatever the device locale is.
    val formatted = if (value >= 9.95) {
        value.roundToInt().toString()
    } else {
        String.format(Locale.US, "%.1f", value)
    }
    return "$formatted ${units[unitIndex]}"
}
