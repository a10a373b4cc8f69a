/*
 * Builds a remembered conflict-check controller and renders its sheet while a conflict is pending.
 * rememberConflictCheck wraps ConflictAdvisor.check in a checker that passes each candidate with
 * the supplied courses, exams, holidays, semester start, week count and slots. ConflictCheckSheet
 * gives ConflictSheet the pending course and placement. It wires the sheet's actions to the
 * controller's dismiss, saveAnyway and pickPlacement.
 */
package com.cyrovio.schedule.compose.planning

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.planning.ConflictAdvisor
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 创建冲突检查控制器。调用方传入参与冲突检测的上下文（已有课程 / 考试 / 节假日 / 节次），
 * 包装成 [ConflictCheckController] 使用；上下文变化时重建控制器。
 *
 * 与主视图交互时：
 * - `onSaveAnyway` 会在用户确认仍然保存后回调给使用方，由调用方执行原始 save；
 * - `onPlacementPicked` 用于 "挑别的节次"：回调用户选中的 [Placement]。
 */
@Composable
fun rememberConflictCheck(
    courses: List<Course>,
    exams: List<Exam> = emptyList(),
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    semesterStart: String? = null,
    totalWeeks: Int = 20,
    slots: List<TimeSlot> = emptyList(),
    onSaveAnyway: (Course, Placement) -> Unit = { _, _ -> },
    onPlacementPicked: (Placement) -> Unit = { _ -> },
): ConflictCheckController {
    // Remembered without keys, so a pending conflict survives when a context change rebuilds the
    // controller below.
    val pendingState = remember { mutableStateOf<PendingConflict?>(null) }
    // rememberUpdatedState lets the remembered controller call the latest callbacks, even though
    // they are not keys of the remember below.
    val saveCallback = rememberUpdatedState(onSaveAnyway)
    val pickCallback = rememberUpdatedState(onPlacementPicked)
    // Any change to these context inputs creates a new controller whose checker sees the new
    // values.
    return remember(courses, exams, holidays, semesterStart, totalWeeks, slots) {
        ConflictCheckController(
            pendingState = pendingState,
            checker = { candidate, placement ->
                ConflictAdvisor.check(
                    candidate,
                    placement,
                    courses,
                    exams,
                    holidays,
                    semesterStart,
                    totalWeeks,
                    slots,
                )
            },
            onSaveAnyway = { course, placement -> saveCallback.value(course, placement) },
            onPlacementPicked = { placement -> pickCallback.value(placement) },
        )
    }
}

/**
 * 便捷渲染器 — 当 controller 有 pending 时显示冲突 sheet。
 */
@Composable
fun ConflictCheckSheet(
    controller: ConflictCheckController,
    existingCourses: List<Course>,
    slots: List<TimeSlot>,
    exams: List<Exam> = emptyList(),
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    semesterStart: String? = null,
    totalWeeks: Int = 20,
) {
    val pending = controller.pending
    val visible = controller.visible
    // Nothing is composed without a pending conflict, so visible is true whenever ConflictSheet is
    // reached.
    if (pending == null) return
    ConflictSheet(
        visible = visible,
        course = pending.course,
        placement = pending.placement,
        existingCourses = existingCourses,
        slots = slots,
        onDismiss = controller::dismiss,
        onSaveAnyway = controller::saveAnyway,
        onHighlightPlacement = controller::pickPlacement,
        exams = exams,
        holidays = holidays,
        semesterStart = semesterStart,
        totalWeeks = totalWeeks,
    )
}
