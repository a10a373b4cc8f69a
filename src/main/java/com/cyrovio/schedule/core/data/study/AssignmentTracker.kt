/*
 * Holds an immutable snapshot of assignments and one fixed instant, now, and derives queries,
 * statistics, reminders and edited copies from them. Each editing method returns a new list and
 * leaves the tracker unchanged, so two edits on the same tracker both start from the original
 * snapshot; combining them means running the second on a tracker built from the first result.
 * canTransition gates status edits, remindedLeadMinutes deduplicates reminders, and
 * effectivePriority feeds both reminder priority and priority sorting.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

// ---------- 跟踪维度扩展 ----------

/** 超期天数（0 表示未超期）。 */
fun StudyAssignment.overdueDays(now: LocalDateTime): Int {
    val minutes = minutesLeft(now)
    if (minutes >= 0) return 0
    // Integer division truncates, so 2,000 minutes late gives 1 day and anything up to 1,439
    // minutes late gives 0, the same as not overdue.
    return (-minutes / (60 * 24)).toInt()
}

/** 与另一作业的截止时间差（分钟，正值表示另一作业更晚）。 */
fun StudyAssignment.minutesUntil(other: StudyAssignment): Long {
    return ChronoUnit.MINUTES.between(dueAt, other.dueAt)
}

/** 成绩与平均分差值（>0 高于平均）。无成绩或无平均分返回 null。 */
fun StudyAssignment.scoreGap(average: Double?): Double? {
    val score = normalizedScore() ?: return null
    val avg = average ?: return null
    return score - avg
}

/** 与另一作业完成度之差的绝对值。 */
fun StudyAssignment.progressGap(other: StudyAssignment): Float {
    return kotlin.math.abs(completion() - other.completion())
}

/**
 * 作业/任务全生命周期跟踪器。
 *
 * 覆盖作业工作流：
 * - 状态流转（未开始/进行中/逾期/已提交/已评分/已取消），带合法性校验；
 * - 完成度统计（按课程/整体/截止窗口）、课程成绩均值；
 * - 截止提醒计算（分级提前量、越期判定、按已提醒的提前量去重）；
 * - 多维筛选（课程/状态/优先级/标签/关键词/仅越期/仅高优）+ 多字段排序 + 批量操作。
 *
 * 所有接口均为不可变转换（返回新列表），便于 UI 直接用作 state。
 */
class AssignmentTracker(assignments: List<StudyAssignment>, private val now: LocalDateTime) {

    /**
     * toList copies the caller's list, so later changes to a mutable source do not reach this
     * snapshot.
     */
    val items: List<StudyAssignment> = assignments.toList()

    // region 基础查询 / 统计

    fun byId(id: String): StudyAssignment? = items.firstOrNull { it.id == id }

    fun courses(): List<String> = items.map { it.courseName }.distinct().sorted()

    /**
     * Sorted by tag text, not by count: tags [a, b] and [a] give (a, 2), (b, 1).
     */
    fun tags(): List<Pair<String, Int>> =
        items.flatMap { it.tags }.groupingBy { it }.eachCount().toList().sortedBy { it.first }

    fun statusCounts(): Map<AssignmentStatus, Int> = items.groupingBy { it.status }.eachCount()

    fun priorityCounts(): Map<StudyPriority, Int> = items.groupingBy { it.priority }.eachCount()

    fun open(): List<StudyAssignment> = items.filter { it.status.open }

    fun overdue(): List<StudyAssignment> = items.filter { it.isOverdue(now) }

    fun dueWithin(hours: Int): List<StudyAssignment> {
        val limit = now.plusHours(hours.toLong())
        // With no lower bound, open items already past due are included, and the limit itself
        // counts: dueWithin(2) at 10:00 keeps an item due exactly at 12:00.
        return items.filter { it.status.open && !it.dueAt.isAfter(limit) }
    }

    /**
     * Compares calendar dates only, so an open item due at 08:00 still counts at 20:00 the same
     * day.
     */
    fun dueToday(): List<StudyAssignment> =
        items.filter { it.status.open && it.dueAt.toLocalDate() == now.toLocalDate() }

    /** 按截止由近及远（仅未结束）。 */
    fun upcoming(limit: Int): List<StudyAssignment> =
        open().sortedBy { it.dueAt }.take(limit.coerceAtLeast(0))

    // endregion

    // region 状态流转（带合法性校验）

    /** 判定状态转移是否合法。 */
    fun canTransition(from: AssignmentStatus, to: AssignmentStatus): Boolean {
        // No state lists itself, so a same-state move such as IN_PROGRESS to IN_PROGRESS is always
        // rejected, while closed states can still move: SUBMITTED and GRADED back to IN_PROGRESS,
        // CANCELLED back to NOT_STARTED.
        return when (from) {
            AssignmentStatus.NOT_STARTED -> to in setOf(
                AssignmentStatus.IN_PROGRESS, AssignmentStatus.SUBMITTED,
                AssignmentStatus.LATE, AssignmentStatus.CANCELLED,
            )
            AssignmentStatus.IN_PROGRESS -> to in setOf(
                AssignmentStatus.NOT_STARTED, AssignmentStatus.SUBMITTED,
                AssignmentStatus.LATE, AssignmentStatus.CANCELLED,
            )
            AssignmentStatus.LATE -> to in setOf(
                AssignmentStatus.IN_PROGRESS, AssignmentStatus.SUBMITTED, AssignmentStatus.CANCELLED,
            )
            AssignmentStatus.SUBMITTED -> to in setOf(
                AssignmentStatus.GRADED, AssignmentStatus.IN_PROGRESS,
            )
            AssignmentStatus.GRADED -> to in setOf(AssignmentStatus.IN_PROGRESS)
            AssignmentStatus.CANCELLED -> to in setOf(AssignmentStatus.NOT_STARTED)
        }
    }

    fun transitionError(from: AssignmentStatus, to: AssignmentStatus): String? =
        if (canTransition(from, to)) null
        else "不能从「${from.label}」直接变更为「${to.label}」"

    /** 通用更新：按 id 应用变换器，生成新列表（不可变）。 */
    fun update(id: String, transform: (StudyAssignment) -> StudyAssignment): List<StudyAssignment> =
        items.map { if (it.id == id) transform(it) else it }

    /** 变更状态（非法转移保持原列表）。 */
    fun changeStatus(id: String, to: AssignmentStatus): List<StudyAssignment> {
        // An unknown id and an illegal move both return items unchanged, so the result alone
        // cannot tell them apart; transitionError explains the second case.
        val current = byId(id) ?: return items
        if (!canTransition(current.status, to)) return items
        // byId checks only the first item with this id, while update rewrites every item that
        // shares it.
        return update(id) { it.copy(status = to, updatedAt = now) }
    }

    fun start(id: String): List<StudyAssignment> = changeStatus(id, AssignmentStatus.IN_PROGRESS)

    /** 标记已提交：状态变更 + 进度/时间戳联动。 */
    fun submit(id: String, at: LocalDateTime = now): List<StudyAssignment> {
        val current = byId(id) ?: return items
        if (!canTransition(current.status, AssignmentStatus.SUBMITTED)) return items
        // Unlike the other edits, both submittedAt and updatedAt take at, so a backdated
        // submission stamps the earlier time on both.
        return update(id) {
            it.copy(
                status = AssignmentStatus.SUBMITTED,
                progressPercent = 100,
                submittedAt = at,
                updatedAt = at,
            )
        }
    }

    /** 评分并归档为已评分（要求已是已提交状态，score 钳制在 [0, scoreMax]）。 */
    fun grade(id: String, score: Double, feedback: String = ""): List<StudyAssignment> {
        val current = byId(id) ?: return items
        // Legal only from SUBMITTED; the feedback argument replaces any earlier feedback, and its
        // empty default clears it.
        if (!canTransition(current.status, AssignmentStatus.GRADED)) return items
        // Score is clamped to the item's own scoreMax, so 120 against a maximum of 100 stores 100
        // and -5 stores 0.
        return update(id) {
            it.copy(
                status = AssignmentStatus.GRADED,
                score = score.coerceIn(0.0, it.scoreMax),
                feedback = feedback,
                updatedAt = now,
            )
        }
    }

    /**
     * Identical to start; it succeeds from NOT_STARTED, LATE, SUBMITTED or GRADED, and returns
     * items unchanged from IN_PROGRESS or CANCELLED.
     */
    fun reopen(id: String): List<StudyAssignment> = changeStatus(id, AssignmentStatus.IN_PROGRESS)

    /**
     * Allowed only from NOT_STARTED, IN_PROGRESS or LATE; submitted and graded work cannot be
     * cancelled.
     */
    fun cancel(id: String): List<StudyAssignment> = changeStatus(id, AssignmentStatus.CANCELLED)

    /** 顺延截止（必然改时间，状态保持不变；越期由时间自动判定）。 */
    fun postpone(id: String, newDue: LocalDateTime): List<StudyAssignment> =
        update(id) { it.copy(dueAt = newDue, updatedAt = now) }

    /**
     * Progress is clamped to 0..100, so 150 stores 100; status is not touched, and an unknown id
     * yields an equal copy of items.
     */
    fun setProgress(id: String, percent: Int): List<StudyAssignment> =
        update(id) { it.copy(progressPercent = percent.coerceIn(0, 100), updatedAt = now) }

    /** 切换步骤完成状态；全部完成时进度置 100，未开始的转为进行中。 */
    fun toggleStep(id: String, stepId: String): List<StudyAssignment> {
        val current = byId(id) ?: return items
        // An unknown step id returns the list unchanged, so an item with no steps never reaches
        // the all-done branch.
        if (current.steps.none { it.id == stepId }) return items
        val steps = current.steps.map { if (it.id == stepId) it.toggle() else it }
        // allDone is judged on the toggled steps; unticking a step leaves progressPercent at its
        // stored value rather than lowering it.
        val allDone = steps.all { it.done }
        return update(id) {
            it.copy(
                steps = steps,
                status = when {
                    // Only NOT_STARTED is promoted, to IN_PROGRESS, when the last step is ticked;
                    // LATE and every other status stay as they were.
                    allDone && it.status == AssignmentStatus.NOT_STARTED -> AssignmentStatus.IN_PROGRESS
                    else -> it.status
                },
                updatedAt = now,
                progressPercent = if (allDone) 100 else it.progressPercent,
            )
        }
    }

    fun setTags(id: String, tags: List<String>): List<StudyAssignment> =
        update(id) { it.copy(tags = tags.distinct(), updatedAt = now) }

    fun addStep(id: String, label: String): List<StudyAssignment> =
        update(id) {
            it.copy(steps = it.steps + StudyCheckItem("${it.id}-s${it.steps.size + 1}", label), updatedAt = now)
        }

    fun addLink(id: String, materialId: String): List<StudyAssignment> =
        update(id) { it.copy(links = (it.links + materialId).distinct(), updatedAt = now) }

    // endregion

    // region 批量操作（返回新列表）

    fun batchSetStatus(ids: List<String>, to: AssignmentStatus): List<StudyAssignment> {
        val set = ids.toSet()
        return items.map {
            // Each listed item is checked on its own, and those that cannot move to the target are
            // kept without any report.
            if (it.id in set && canTransition(it.status, to)) it.copy(status = to, updatedAt = now) else it
        }
    }

    fun batchStart(ids: List<String>): List<StudyAssignment> = batchSetStatus(ids, AssignmentStatus.IN_PROGRESS)

    fun batchSubmit(ids: List<String>): List<StudyAssignment> {
        val set = ids.toSet()
        return items.map {
            // Same rule as submit, but every item is stamped with now, since there is no time
            // parameter here.
            if (it.id in set && canTransition(it.status, AssignmentStatus.SUBMITTED))
                it.copy(status = AssignmentStatus.SUBMITTED, progressPercent = 100, submittedAt = now, updatedAt = now)
            else it
        }
    }

    fun batchPostpone(ids: List<String>, newDue: LocalDateTime): List<StudyAssignment> {
        val set = ids.toSet()
        return items.map { if (it.id in set) it.copy(dueAt = newDue, updatedAt = now) else it }
    }

    fun batchAddTag(ids: List<String>, tag: String): List<StudyAssignment> {
        val set = ids.toSet()
        return items.map {
            // Blankness is checked on the raw tag but the trimmed tag is stored, so a padded tag
            // is saved without its spaces.
            if (it.id in set && tag.isNotBlank()) it.copy(tags = (it.tags + tag.trim()).distinct(), updatedAt = now) else it
        }
    }

    fun batchRemove(ids: List<String>): List<StudyAssignment> {
        val set = ids.toSet()
        return items.filter { it.id !in set }
    }

    fun batchSetPriority(ids: List<String>, priority: StudyPriority): List<StudyAssignment> {
        val set = ids.toSet()
        return items.map { if (it.id in set) it.copy(priority = priority, updatedAt = now) else it }
    }

    // endregion

    // region 提醒计算

    /** 待触发的提醒：对每个未结束作业，遍历提前量阶梯，到点且未触发过才产生提醒。 */
    fun pendingReminders(leads: List<Int> = DEFAULT_REMINDER_LEADS): List<AssignmentReminder> {
        val out = mutableListOf<AssignmentReminder>()
        for (item in items) {
            if (!item.status.open) continue
            // Leads are deduplicated and sorted per item, and non-positive values are skipped so
            // lead 0 stays reserved for overdue notices.
            for (lead in leads.distinct().sorted()) {
                if (lead <= 0) continue
                if (lead in item.remindedLeadMinutes) continue
                val fireAt = item.dueAt.minusMinutes(lead.toLong())
                // The window is fireAt <= now < dueAt, so leads can fire together: an item due
                // 18:00 checked at 17:30 with default leads yields 60, 360 and 1440.
                if (now >= fireAt && now.isBefore(item.dueAt)) {
                    out += AssignmentReminder(
                        assignmentId = item.id,
                        courseName = item.courseName,
                        title = item.title,
                        dueAt = item.dueAt,
                        leadMinutes = lead,
                        fireAt = fireAt,
                        priority = effectivePriority(item),
                        overdue = false,
                    )
                }
            }
        }
        // Sorting by fireAt puts each item's longest lead first and interleaves items by when
        // their reminder became due.
        return out.sortedBy { it.fireAt }
    }

    /** 越期提醒（截止已过且未结束、尚未发过越期提醒）。 */
    fun overdueReminders(): List<AssignmentReminder> =
        items.filter { it.isOverdue(now) && 0 !in it.remindedLeadMinutes }
            .map {
                // Lead 0 marks the overdue notice; once 0 is recorded in remindedLeadMinutes the
                // filter above skips the item.
                AssignmentReminder(
                    assignmentId = it.id,
                    courseName = it.courseName,
                    title = it.title,
                    dueAt = it.dueAt,
                    leadMinutes = 0,
                    fireAt = it.dueAt,
                    priority = effectivePriority(it),
                    overdue = true,
                )
            }.sortedBy { it.dueAt }

    fun markReminderSent(id: String, leadMinutes: Int): List<StudyAssignment> =
        update(id) { it.copy(remindedLeadMinutes = it.remindedLeadMinutes + leadMinutes) }

    fun markRemindersSent(reminders: List<AssignmentReminder>): List<StudyAssignment> {
        // Leads are collapsed to a set per assignment, so repeated reminders for one lead are
        // added once; items without reminders are returned as the same instances.
        val counts = reminders.groupBy { it.assignmentId }
        val leadsById = counts.mapValues { e -> e.value.map { it.leadMinutes }.toSet() }
        return items.map { item ->
            val leads = leadsById[item.id]
            if (leads.isNullOrEmpty()) item else item.copy(remindedLeadMinutes = item.remindedLeadMinutes + leads)
        }
    }

    /** 越期自动升级：越期不足 3 天升一档，满 3 天升两档。 */
    fun effectivePriority(item: StudyAssignment): StudyPriority {
        // Closed items keep their stored priority regardless of due date.
        if (!item.status.open) return item.priority
        // Days past due as a fraction: 30 minutes late is about 0.02 and bumps one level, 4,320
        // minutes is 3.0 and bumps two, exactly on time keeps the stored level.
        val days = -item.minutesLeft(now) / (24.0 * 60)
        if (days <= 0) return item.priority
        val bump = when {
            days >= 3 -> 2
            else -> 1
        }
        return item.priority.escalateBy(bump)
    }

    /** 待办列表按有效优先级降序排（越期/高优在前）。 */
    fun byEffectivePriority(): List<StudyAssignment> =
        open().sortedWith(compareByDescending<StudyAssignment> { effectivePriority(it).level }.thenBy { it.dueAt })

    // endregion

    // region 统计

    /** 完成度（0..1）：按数量的「终态占比」，已取消/未结束计入分母。 */
    fun completionRate(course: String? = null): Double {
        val source = if (course != null) items.filter { it.courseName == course } else items
        if (source.isEmpty()) return 0.0
        // Cancelled items count in the size but not in done: one each of graded, submitted,
        // cancelled and open gives 2 / 4 = 0.5.
        val done = source.count { it.status.terminal && it.status != AssignmentStatus.CANCELLED }
        return done.toDouble() / source.size
    }

    fun courseStats(): List<AssignmentCourseStats> {
        return items.groupBy { it.courseName }.map { (course, list) ->
            val scores = list.mapNotNull { it.normalizedScore() }
            AssignmentCourseStats(
                courseName = course,
                total = list.size,
                done = list.count { it.status.terminal && it.status != AssignmentStatus.CANCELLED },
                overdue = list.count { it.isOverdue(now) },
                averageScore = if (scores.isEmpty()) null else scores.average(),
                loadMinutes = list.filter { it.status.open }.sumOf { it.estimatedMinutes },
            )
        }.sortedByDescending { it.overdue }
    }

    /** 可选课程过滤的成绩均值。 */
    fun averageScore(course: String? = null): Double? {
        val source = if (course != null) items.filter { it.courseName == course } else items
        val scores = source.mapNotNull { it.normalizedScore() }
        if (scores.isEmpty()) return null
        return scores.average()
    }

    fun loadMinutes(): Int = open().sumOf { it.estimatedMinutes }

    fun todayLoadMinutes(): Int = dueToday().sumOf { it.estimatedMinutes }

    /**
     * Takes the earliest-due open item; the result is negative when that item is already past due,
     * and null when nothing is open.
     */
    fun nextDueMinutes(): Long? = open().minByOrNull { it.dueAt }?.minutesLeft(now)

    // endregion

    // region 筛选 + 排序

    fun filter(filter: AssignmentFilter): List<StudyAssignment> {
        val query = StudyText.queryTokens(filter.keyword)
        return items.filter { item ->
            if (filter.course != null && item.courseName != filter.course) return@filter false
            if (filter.statuses.isNotEmpty() && item.status !in filter.statuses) return@filter false
            if (filter.priorities.isNotEmpty() && item.priority !in filter.priorities) return@filter false
            if (filter.onlyOverdue && !item.isOverdue(now)) return@filter false
            // onlyStarred tests the stored priority, so escalation from being overdue is not
            // considered here.
            if (filter.onlyStarred && !item.priority.isHigh) return@filter false
            if (filter.tag != null && filter.tag !in item.tags) return@filter false
            if (query.isNotEmpty()) {
                val haystack = "${item.title} ${item.detail} ${item.courseName}"
                if (!StudyText.matches(haystack, query)) return@filter false
            }
            true
        }
    }

    fun sort(list: List<StudyAssignment>, sort: AssignmentSort): List<StudyAssignment> = when (sort) {
        AssignmentSort.DUE -> list.sortedWith(compareBy<StudyAssignment> { it.dueAt }.thenBy { it.id })
        // Uses the same escalated priority as byEffectivePriority, but on any list, closed items
        // included.
        AssignmentSort.PRIORITY -> list.sortedWith(
            compareByDescending<StudyAssignment> { effectivePriority(it).level }.thenBy { it.dueAt },
        )
        AssignmentSort.PROGRESS -> list.sortedWith(compareBy<StudyAssignment> { it.completion() }.thenBy { it.dueAt })
        AssignmentSort.COURSE -> list.sortedWith(compareBy<StudyAssignment> { it.courseName }.thenBy { it.dueAt })
        AssignmentSort.CREATED -> list.sortedWith(compareByDescending<StudyAssignment> { it.createdAt }.thenBy { it.id })
        // Unscored items map to -1.0 so they sort after every score above -1.0, ordered among
        // themselves by due date.
        AssignmentSort.SCORE -> list.sortedWith(
            compareByDescending<StudyAssignment> { it.normalizedScore() ?: -1.0 }.thenBy { it.dueAt },
        )
    }

    fun query(filter: AssignmentFilter, sort: AssignmentSort): List<StudyAssignment> =
        sort(filter(filter), sort)

    // endregion

    companion object {
        /** 默认提前量阶梯：提前 1 天 / 6 小时 / 1 小时（分钟）。 */
        val DEFAULT_REMINDER_LEADS: List<Int> = listOf(24 * 60, 6 * 60, 60)
    }
}
