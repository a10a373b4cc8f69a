/*
 * Shows a ranked list of alternative time placements for moving one course and hands the chosen
 * Placement back to the caller. The first MoveCandidateList overload builds a MovePlan through
 * rememberMovePlan, which runs MovePlanner.plan only when an input changes. It then passes that
 * plan to the second overload, which draws a header and then either an empty state or one row per
 * candidate. Each row shows a rank chip, a day and section label, an optional clock range, the
 * scoring reasons, warning and info badges, a travel line and the score. Tapping a row plays a
 * haptic first and then calls onCandidateSelected with that candidate's placement.
 */
package com.cyrovio.schedule.compose.planning

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.planning.MoveCandidate
import com.cyrovio.schedule.core.domain.planning.MovePlan
import com.cyrovio.schedule.core.domain.planning.MovePlanner
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.domain.planning.PlanSeverity
import com.cyrovio.schedule.core.domain.planning.sectionLabel
import com.cyrovio.schedule.core.domain.planning.weekdayLabel
import com.cyrovio.schedule.core.domain.planning.weeksLabel
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * Overload that plans and renders in one call. It forwards every planning input unchanged, so the
 * defaults here (20 weeks, 12 candidates, days 1..7) become the planner's inputs unless the caller
 * overrides them.
 */
@Composable
fun MoveCandidateList(
    course: Course,
    existingCourses: List<Course>,
    slots: List<TimeSlot>,
    onCandidateSelected: (Placement) -> Unit,
    modifier: Modifier = Modifier,
    exams: List<Exam> = emptyList(),
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    semesterStart: String? = null,
    totalWeeks: Int = 20,
    maxCandidates: Int = 12,
    days: IntRange = 1..7,
) {
    // The plan is cached for this composition and is recomputed only when one of these arguments
    // stops being equal to its previous value.
    val plan = rememberMovePlan(
        course = course,
        existingCourses = existingCourses,
        slots = slots,
        exams = exams,
        holidays = holidays,
        semesterStart = semesterStart,
        totalWeeks = totalWeeks,
        maxCandidates = maxCandidates,
        days = days,
    )
    // Uses the target course's own weeks for the header's weeks line. It passes the same slots
    // that fed the planner, so the clock ranges on the rows match the sections that were planned.
    MoveCandidateList(
        plan = plan,
        onCandidateSelected = onCandidateSelected,
        modifier = modifier,
        slots = slots,
        weeks = course.weeks,
    )
}

/**
 * Stateless overload for callers that already hold a MovePlan. With the default empty weeks, the
 * header's weeks line is skipped.
 */
@Composable
fun MoveCandidateList(
    plan: MovePlan,
    onCandidateSelected: (Placement) -> Unit,
    modifier: Modifier = Modifier,
    slots: List<TimeSlot> = emptyList(),
    weeks: List<Int> = emptyList(),
) {
    Column(modifier = modifier.fillMaxWidth()) {
        MovePlanHeader(plan = plan, weeks = weeks)
        Spacer(modifier = Modifier.height(8.dp))

        // An empty plan replaces the whole row list with the empty-state panel. The header above
        // it is still drawn.
        if (plan.isEmpty) {
            MoveEmptyState(plan)
        } else {
            // Row order is exactly the order of plan.candidates, and rank is index + 1, so the
            // first candidate shows as 1. The click lambda is remembered per callback and
            // candidate, so a row gets the same lambda across recompositions until either of those
            // changes.
            plan.candidates.forEachIndexed { index, candidate ->
                val onClick = remember(onCandidateSelected, candidate) {
                    { onCandidateSelected(candidate.placement) }
                }
                MoveCandidateRow(
                    rank = index + 1,
                    candidate = candidate,
                    slots = slots,
                    onClick = onClick,
                )
                // The spacer goes only between rows. For example, three candidates get two 6.dp
                // gaps and no trailing gap.
                if (index != plan.candidates.lastIndex) {
                    Spacer(modifier = Modifier.height(6.dp))
                }
            }
        }
    }
}

/**
 * Memoizing wrapper around MovePlanner.plan. It is keyed on all nine inputs, so changing any of
 * them (for example maxCandidates from 12 to 8) triggers a new plan, while equal values reuse the
 * cached one.
 */
@Composable
fun rememberMovePlan(
    course: Course,
    existingCourses: List<Course>,
    slots: List<TimeSlot>,
    exams: List<Exam> = emptyList(),
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    semesterStart: String? = null,
    totalWeeks: Int = 20,
    maxCandidates: Int = 12,
    days: IntRange = 1..7,
): MovePlan = remember(
    course,
    existingCourses,
    slots,
    exams,
    holidays,
    semesterStart,
    totalWeeks,
    maxCandidates,
    days,
) {
    // The course being moved goes in as target. The other courses, exams and holidays go in as the
    // surroundings the planner evaluates against.
    MovePlanner.plan(
        target = course,
        existing = existingCourses,
        exams = exams,
        holidays = holidays,
        semesterStart = semesterStart,
        totalWeeks = totalWeeks,
        slots = slots,
        maxCandidates = maxCandidates,
        days = days,
    )
}

// ---------- header ----------
@Composable
private fun MovePlanHeader(plan: MovePlan, weeks: List<Int>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take all width left after the badge, which keeps the
        // badge pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // When targetName is blank, the title uses a generic course phrase in its place.
            DsText(
                text = "为《${plan.targetName.ifBlank { "当前课程" }}》换时间",
                style = DsType.rowTitle.copy(fontSize = 15.sp),
                maxLines = 1,
            )
            if (weeks.isNotEmpty()) {
                Spacer(modifier = Modifier.height(2.dp))
                DsText(
                    text = "周次 ${weeksLabel(weeks)}",
                    style = DsType.helper.copy(fontSize = 11.sp),
                    maxLines = 1,
                )
            }
            // The counts of evaluated slots and blocked exclusions appear only when at least one
            // candidate survived. The empty state gives its own explanation instead.
            if (plan.candidates.isNotEmpty()) {
                Spacer(modifier = Modifier.height(2.dp))
                DsText(
                    text = "已评估 ${plan.evaluated} 个时段，排除 ${plan.blockedExcluded} 个阻止级冲突",
                    style = DsType.helper.copy(fontSize = 11.sp),
                    maxLines = 2,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The badge count is the number of candidates, so an empty plan shows 0 here.
        PlanningBadge(kind = PlanningBadgeKind.Move, count = plan.candidates.size)
    }
}

@Composable
private fun MoveEmptyState(plan: MovePlan) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DsShapes.sm)
            .background(DsColor.bgPress)
            .padding(horizontal = 16.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DsText(
            text = "没有可用时段",
            style = DsType.rowTitle.copy(fontSize = 15.sp, color = DsColor.textBody, textAlign = TextAlign.Center),
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The planner's note takes priority. The fixed hint to adjust weeks or sections is shown
        // only when the note is blank.
        DsText(
            text = plan.note.ifBlank { "换课后没有可落位的时间，请调整周次或节次后再试。" },
            style = DsType.helper.copy(fontSize = 12.sp, textAlign = TextAlign.Center),
            maxLines = 4,
        )
    }
}

// ---------- row ----------
@Composable
private fun MoveCandidateRow(
    rank: Int,
    candidate: MoveCandidate,
    slots: List<TimeSlot>,
    onClick: () -> Unit,
) {
    // The haptic handle is obtained here once per row and is reused by the click lambda below.
    val haptic = rememberDsHaptic()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The default press indication is disabled on the clickable below, so swapping the background
    // colour here is the only visual feedback for a press.
    val background = if (pressed) DsColor.primarySoft else DsColor.bgPress
    // The haptic fires before onClick, so the feedback plays even if the callback moves the screen
    // away. The lambda is remembered on both of its captures.
    val rowClick = remember(haptic, onClick) {
        {
            haptic(DsHapticType.VirtualKey)
            onClick()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DsShapes.sm)
            .background(background)
            .clickable(interactionSource = interaction, indication = null, onClick = rowClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // rank chip
        RankChip(rank)
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both the label and the clock range below use the normalized start and end, so
                // they always describe the same sections.
                DsText(
                    text = "${weekdayLabel(candidate.placement.day)} · ${sectionLabel(candidate.placement.normalizedStart, candidate.placement.normalizedEnd)}",
                    style = DsType.body.copy(
                        color = DsColor.textTitle,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W600,
                    ),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // slotClockRange can return null, for example when no matching slot is found. In
                // that case both the clock text and its leading spacer are left out.
                val slotRange = slotClockRange(slots, candidate.placement.normalizedStart, candidate.placement.normalizedEnd)
                if (slotRange != null) {
                    Spacer(modifier = Modifier.width(6.dp))
                    DsText(
                        text = slotRange,
                        style = DsType.helper.copy(fontSize = 10.sp),
                        maxLines = 1,
                    )
                }
            }

            Spacer(modifier = Modifier.height(3.dp))
            DsText(
                text = moveReasonText(candidate),
                style = DsType.helper.copy(fontSize = 12.sp),
                maxLines = 3,
            )

            // This whole block, both badges and the single issue line, is skipped when the
            // candidate has neither warnings nor infos.
            if (candidate.warnings.isNotEmpty() || candidate.infos.isNotEmpty()) {
                Spacer(modifier = Modifier.height(5.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (candidate.warnings.isNotEmpty()) {
                        PlanningSeverityBadge(PlanSeverity.WARN, count = candidate.warnings.size)
                    }
                    if (candidate.infos.isNotEmpty()) {
                        PlanningSeverityBadge(PlanSeverity.INFO, count = candidate.infos.size)
                    }
                }
                // Only one issue is spelled out. A warning wins over an info, so a candidate with
                // 2 warnings and 5 infos describes its first warning.
                val issue = candidate.warnings.firstOrNull() ?: candidate.infos.firstOrNull()
                if (issue != null) {
                    Spacer(modifier = Modifier.height(3.dp))
                    DsText(
                        text = issue.describe(),
                        style = DsType.helper.copy(fontSize = 11.sp),
                        maxLines = 2,
                    )
                }
            }

            val travel = candidate.travel
            // The travel line needs a travel record, a previous class and a non-blank destination
            // room. The source room is printed even if it is blank.
            if (travel != null && travel.hasPrevious && travel.toRoom.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                DsText(
                    text = travelText(travel.fromRoom, travel.toRoom, travel.buildingDistance),
                    style = DsType.helper.copy(fontSize = 10.sp),
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The score is shown as given by the planner, with a unit label below it.
        MoveScore(score = candidate.score)
    }
}

@Composable
private fun RankChip(rank: Int) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(DsColor.primarySoft),
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = "$rank",
            style = DsType.badge.copy(fontSize = 11.sp, fontWeight = FontWeight.W700, color = DsColor.primary),
            maxLines = 1,
        )
    }
}

@Composable
private fun MoveScore(score: Int) {
    Column(horizontalAlignment = Alignment.End) {
        DsText(
            text = "$score",
            style = DsType.title.copy(fontSize = 19.sp, fontWeight = FontWeight.W800, color = DsColor.primary),
            maxLines = 1,
        )
        DsText(
            text = "分",
            style = DsType.helper.copy(fontSize = 10.sp),
            maxLines = 1,
        )
    }
}

/**
 * Joins each reason with " · ". A zero delta prints the label alone, a positive delta gets an
 * explicit plus, and a negative delta keeps its own minus. For example, reasons (A, 5), (B, -3),
 * (C, 0) become "A +5 · B -3 · C". With no reasons, a fixed text stands in.
 */
private fun moveReasonText(candidate: MoveCandidate): String {
    if (candidate.reasons.isEmpty()) return "无加减分项"
    return candidate.reasons.joinToString(" · ") { reason ->
        if (reason.delta == 0) reason.label
        else {
            val sign = if (reason.delta > 0) "+${reason.delta}" else reason.delta.toString()
            "${reason.label} $sign"
        }
    }
}

/**
 * Maps building distance to a wording: 0 means the same building and 1 means an adjacent one. Any
 * other value, such as 3 or a negative number, falls to the cross-building wording.
 */
private fun travelText(fromRoom: String, toRoom: String, buildingDistance: Int): String {
    val distanceText = when (buildingDistance) {
        0 -> "同楼"
        1 -> "相邻楼"
        else -> "跨楼"
    }
    return "上节 $fromRoom → 本节 $toRoom · $distanceText"
}
