package com.cyrovio.schedule.compose.planning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AhutButton
import com.cyrovio.schedule.compose.AhutButtonVariant
import com.cyrovio.schedule.compose.AhutText
import com.cyrovio.schedule.compose.palTextPrimary
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.planning.ConflictAdvisor
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 保存前发现冲突时的底部弹层：列出冲突说明，可「仍然保存」，或展开换课候选「挑别的节次」。
 */
@Composable
fun ConflictSheet(
    visible: Boolean,
    course: Course,
    placement: Placement,
    existingCourses: List<Course>,
    slots: List<TimeSlot>,
    onDismiss: () -> Unit,
    onSaveAnyway: () -> Unit,
    onHighlightPlacement: (Placement) -> Unit,
    exams: List<Exam> = emptyList(),
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    semesterStart: String? = null,
    totalWeeks: Int = 20,
) {
    val report = remember(course, placement, existingCourses, exams, holidays, semesterStart, totalWeeks, slots) {
        ConflictAdvisor.check(course, placement, existingCourses, exams, holidays, semesterStart, totalWeeks, slots)
    }
    var showCandidates by remember(course, placement) { mutableStateOf(false) }
    DsBottomSheet(visible = visible, onDismissRequest = onDismiss, title = "排课冲突") {
        AhutText(report.explain(), palTextPrimary, 13)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!report.hasBlocking) AhutButton("仍然保存", onSaveAnyway, Modifier.weight(1f), small = true)
            AhutButton("挑别的节次", { showCandidates = true }, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
            AhutButton("取消", onDismiss, Modifier.weight(1f), AhutButtonVariant.Glass, small = true)
        }
        if (showCandidates) {
            Spacer(Modifier.height(12.dp))
            MoveCandidateList(
                course = course.copy(day = placement.day, startSection = placement.startSection,
                    endSection = placement.endSection, weeks = placement.weeks),
                existingCourses = existingCourses,
                slots = slots,
                onCandidateSelected = onHighlightPlacement,
                exams = exams,
                holidays = holidays,
                semesterStart = semesterStart,
                totalWeeks = totalWeeks,
            )
        }
    }
}
