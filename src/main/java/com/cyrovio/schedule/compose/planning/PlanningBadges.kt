/*
 * Maps planning badge kinds and plan severities onto design-system badge kinds and colors, and
 * draws the matching Compose badges, a badge row and a severity dot. PlanningBadgeRow passes each
 * positive count to PlanningBadge. PlanningBadge builds its text with withCount and its kind with
 * dsKind, then hands both to DsBadge. slotClockRange stands apart: it turns a section range into
 * clock text using a TimeSlot list.
 */
package com.cyrovio.schedule.compose.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.domain.planning.PlanSeverity
import com.cyrovio.schedule.core.model.TimeSlot

private fun PlanningBadgeKind.dsKind(): DsBadgeKind =
    when (this) {
        PlanningBadgeKind.Conflict -> DsBadgeKind.Error
        PlanningBadgeKind.Move -> DsBadgeKind.Primary
        PlanningBadgeKind.Suggestion -> DsBadgeKind.Info
    }

/**
 * A count of zero or below gives the bare label. Counts above 99 are capped, so 150 gives "label
 * 99+" and 7 gives "label 7".
 */
private fun PlanningBadgeKind.withCount(count: Int): String {
    if (count <= 0) return label
    return if (count > 99) "$label 99+" else "$label $count"
}

fun PlanSeverity.dsBadgeKind(): DsBadgeKind =
    when (this) {
        PlanSeverity.BLOCK -> DsBadgeKind.Error
        PlanSeverity.WARN -> DsBadgeKind.Warning
        PlanSeverity.INFO -> DsBadgeKind.Info
    }

/** 严重度强调色。 */
val PlanSeverity.accentColor: Color
    @Composable
    get() =
        when (this) {
            PlanSeverity.BLOCK -> DsColor.error
            PlanSeverity.WARN -> DsColor.warning
            PlanSeverity.INFO -> DsColor.info
        }

/** 严重度柔和底色（对应 `*Soft`）。 */
val PlanSeverity.softColor: Color
    @Composable
    get() =
        when (this) {
            PlanSeverity.BLOCK -> DsColor.errorSoft
            PlanSeverity.WARN -> DsColor.warningSoft
            PlanSeverity.INFO -> DsColor.infoSoft
        }

/** 严重度正文强调色（对应 `*Text`），INFO 使用 info。 */
val PlanSeverity.textColor: Color
    @Composable
    get() =
        when (this) {
            PlanSeverity.BLOCK -> DsColor.errorText
            PlanSeverity.WARN -> DsColor.warningText
            PlanSeverity.INFO -> DsColor.info
        }

/** 单个徽标。 */
@Composable
fun PlanningBadge(
    kind: PlanningBadgeKind,
    modifier: Modifier = Modifier,
    count: Int = 0,
) {
    DsBadge(text = kind.withCount(count), kind = kind.dsKind(), modifier = modifier)
}

/** 严重度徽标（BLOCK/WARN/INFO）。 */
@Composable
fun PlanningSeverityBadge(
    severity: PlanSeverity,
    modifier: Modifier = Modifier,
    count: Int = 0,
) {
    // Unlike PlanningBadge, this path has no 99+ cap, so a count of 150 shows the full "label
    // 150".
    val base = severity.label
    DsBadge(
        text = if (count > 0) "$base $count" else base,
        kind = severity.dsBadgeKind(),
        modifier = modifier,
    )
}

/** 多徽标并排（仅给出的槽位按固定顺序：冲突/移动/建议）。 */
@Composable
fun PlanningBadgeRow(
    conflicts: Int,
    moves: Int,
    suggestions: Int,
    modifier: Modifier = Modifier,
) {
    // Returning before the Row is emitted means an all-zero or all-negative set of counts leaves
    // nothing in the layout, not even the spacing container.
    if (conflicts <= 0 && moves <= 0 && suggestions <= 0) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (conflicts > 0) PlanningBadge(PlanningBadgeKind.Conflict, count = conflicts)
        if (moves > 0) PlanningBadge(PlanningBadgeKind.Move, count = moves)
        if (suggestions > 0) PlanningBadge(PlanningBadgeKind.Suggestion, count = suggestions)
    }
}

/** 严重度点（6dp 圆点）。 */
@Composable
fun PlanningSeverityDot(
    severity: PlanSeverity,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background in the modifier chain, so the fill is confined to the
    // circle rather than painting the full 6dp square.
    Box(
        modifier = modifier.size(6.dp).clip(CircleShape).background(severity.accentColor),
    )
}

/**
 * 由节次区间映射到 `TimeSlot` 计算 "HH:mm-HH:mm"；找不到时间或缺字段时返回 null（不猜测）。
 */
fun slotClockRange(
    slots: List<TimeSlot>,
    startSection: Int,
    endSection: Int,
): String? {
    if (slots.isEmpty()) return null
    // Taking the min and max lets reversed input work. For example, (5, 3) reads slot 3's
    // startTime and slot 5's endTime. If several slots share a number, the first one in the list
    // wins.
    val start = slots.firstOrNull { it.number == minOf(startSection, endSection) }?.startTime
        ?.takeIf { it.isNotBlank() } ?: return null
    val end = slots.firstOrNull { it.number == maxOf(startSection, endSection) }?.endTime
        ?.takeIf { it.isNotBlank() } ?: return null
    // Both times are joined exactly as stored in TimeSlot, with no parsing or reformatting into
    // HH:mm.
    return "$start-$end"
}
