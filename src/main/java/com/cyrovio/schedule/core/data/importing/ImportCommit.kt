/*
 * Turns a parsed import draft into a reviewable plan, then writes that plan to storage. preview
 * checks the draft and converts its courses, giving each a new ID and color. It then merges them
 * with or without the existing courses, depending on the mode, and lists time conflicts. commit
 * takes that plan, checks the draft again and enforces confirmation. It then writes time slots,
 * total weeks, semester start, courses and the selected term to the target, in that order. Call
 * preview first: commit writes plan.finalCourses exactly as preview built them.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

object ImportCommit {

    fun preview(
        draft: ImportDraft,
        existing: List<Course>,
        mode: ImportCommitMode,
        term: String,
        target: ImportCommitTarget,
    ): ImportCommitPlan {
        // An invalid or empty draft gives a plan that adds nothing and keeps the existing courses
        // as final; commit still rejects such a plan by checking again.
        if (ImportValidator.validateStored(draft).isNotEmpty() || draft.courses.isEmpty()) {
            return ImportCommitPlan(
                mode = mode,
                term = term,
                draft = draft,
                existingForTermCount = existing.size,
                addedCourses = emptyList(),
                finalCourses = existing,
                mergedCount = 0,
                conflicts = emptyList(),
                requiresExplicitConfirmation = mode == ImportCommitMode.REPLACE && existing.isNotEmpty(),
                conflictNotice = null,
            )
        }

        // IDs and colors are fixed here in preview, so the courses commit writes carry the IDs
        // shown to the user.
        val colorAssigner = target.colorAssigner(existing)
        val added = draft.courses.map {
            it.toCourse(id = target.generateId(), colorIndex = colorAssigner(it.name))
        }
        // Counts existing courses that match at least one added course by sameKey; each one counts
        // once. For example, one existing course matching two added courses adds 1. The count is
        // taken in REPLACE mode too.
        val duplicateCount = existing.count { old ->
            added.any { it.id != old.id && sameKey(old, it) }
        }
        // REPLACE ignores existing courses entirely, so they are dropped from what gets written.
        val final = when (mode) {
            ImportCommitMode.APPEND -> CourseMerger.merge(existing + added)
            ImportCommitMode.REPLACE -> CourseMerger.merge(added)
        }
        // Conflicts are checked on the merged final list, so they reflect exactly what would be
        // written.
        val conflicts = findConflicts(final)
        return ImportCommitPlan(
            mode = mode,
            term = term,
            draft = draft,
            existingForTermCount = existing.size,
            addedCourses = added,
            finalCourses = final,
            mergedCount = duplicateCount,
            conflicts = conflicts,
            requiresExplicitConfirmation = mode == ImportCommitMode.REPLACE && existing.isNotEmpty(),
            conflictNotice = if (conflicts.isNotEmpty()) CONFLICT_NOTICE else null,
        )
    }

    fun commit(
        plan: ImportCommitPlan,
        target: ImportCommitTarget,
        confirmed: Boolean,
        semesterStart: String? = null,
        totalWeeks: Int? = null,
        timeSlots: List<TimeSlot>? = null,
    ): ImportCommitResult {
        // The draft is checked again here rather than trusting the plan, and all validation
        // messages are joined into one failure message.
        val invalid = ImportValidator.validateStored(plan.draft)
        if (invalid.isNotEmpty()) {
            return ImportCommitResult.failure(
                invalid.joinToString("；") +
                    "，未写入任何课程，未采用未完成的课程数据"
            )
        }
        if (plan.draft.courses.isEmpty()) {
            return ImportCommitResult.failure("课表为空，未写入任何课程，未采用未完成的课程数据")
        }
        // Only REPLACE over a non-empty term sets this flag, so APPEND never needs confirmation.
        if (plan.requiresExplicitConfirmation && !confirmed) {
            return ImportCommitResult.failure("覆盖当前课表需要你先确认：${plan.confirmMessage}")
        }

        val saveTimes = timeSlots
        val saveWeeks = totalWeeks
        // A blank or null argument falls back to the draft's own semester start.
        val saveStart = semesterStart?.takeIf { it.isNotBlank() } ?: plan.draft.semesterStart

        // Any exception thrown by a target write becomes a failure result carrying the error
        // message, instead of propagating.
        return runCatching {
            if (!saveTimes.isNullOrEmpty()) {
                target.saveTimeSlots(saveTimes)
            }
            if (saveWeeks != null) {
                target.setTotalWeeks(plan.term, saveWeeks)
            }
            if (!saveStart.isNullOrBlank()) {
                target.setSemesterStart(plan.term, saveStart)
            }
            target.saveCourses(plan.finalCourses)
            target.setSelectedTerm(plan.term)
        }.fold(
            onSuccess = {
                ImportCommitResult(
                    success = true,
                    written = plan.finalCourses.size,
                    added = plan.addedCourses.size,
                    merged = plan.mergedCount,
                    cleared = if (plan.mode == ImportCommitMode.REPLACE) plan.existingForTermCount else 0,
                    message = "成功导入 ${plan.finalCourses.size} 门课程",
                )
            },
            onFailure = { error ->
                ImportCommitResult.failure(
                    "写入失败：${error.message.orEmpty()}，已停止，未采用未完成的课程数据"
                )
            }
        )
    }

    /**
     * Names, positions and teachers are compared after null becomes empty, runs of whitespace
     * collapse to one space, and text is trimmed and lowercased, so " Data  Structures" matches
     * "data structures". Weeks are not compared.
     */
    fun sameKey(a: Course, b: Course): Boolean {
        fun String?.norm(): String = (this ?: "").replace(Regex("\\s+"), " ").trim().lowercase()
        return a.name.norm() == b.name.norm() &&
            a.day == b.day &&
            a.startSection == b.startSection &&
            a.endSection == b.endSection &&
            a.position.norm() == b.position.norm() &&
            a.teacher.norm() == b.teacher.norm()
    }

    fun mergeCourses(courses: List<Course>): List<Course> = CourseMerger.merge(courses)

    fun findConflicts(courses: List<Course>): List<ImportConflict> {
        val result = mutableListOf<ImportConflict>()
        for (i in courses.indices) {
            for (j in i + 1 until courses.size) {
                val a = courses[i]
                val b = courses[j]
                if (a.day != b.day) continue
                // Section ranges are inclusive: 1–2 and 2–3 overlap, while 1–2 and 3–4 are
                // skipped.
                if (a.startSection > b.endSection || b.startSection > a.endSection) continue
                // A pair conflicts only if it shares at least one week; the shared weeks are
                // reported sorted.
                val overlap = a.weeks.intersect(b.weeks.toSet()).sorted()
                if (overlap.isEmpty()) continue
                result += ImportConflict(
                    first = a.name,
                    second = b.name,
                    day = a.day,
                    weeks = overlap,
                )
            }
        }
        return result
    }

    /**
     * Attached to a plan only when findConflicts returns at least one conflict.
     */
    const val CONFLICT_NOTICE =
        "存在时间冲突：全部课程和原始上课时间都会保留。重叠位置优先展示较早开始的课程，其余课程按顺序切换查看，不会推迟上课时间。"
}
