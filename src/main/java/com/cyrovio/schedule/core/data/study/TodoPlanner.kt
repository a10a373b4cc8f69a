package com.cyrovio.schedule.core.data.study

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

// ---------------------------------------------------------------------------
// Daily Planner
// ---------------------------------------------------------------------------

fun DailyPlan.slackMinutes(): Int = capacityMinutes - totalMinutes

fun DailyPlan.hasOverflow(): Boolean = overflow.isNotEmpty()

/** First not-yet-done task, looking at scheduled tasks before overflow. */
fun DailyPlan.topTask(): PlannedTask? =
    scheduled.firstOrNull { !it.done } ?: overflow.firstOrNull { !it.done }

/**
 * 纯 Kotlin 的待办计划引擎。
 *
 * 命令（toggleDone/postpone/setPriority/批量...）返回改写后的新列表；
 * 查询（aggregate/planFor/rank）为纯函数。
 */
class TodoPlanner(
    todos: List<StudyTodo>,
    private val now: LocalDateTime,
) {
    /**
     * `toList` makes a new list, so later changes to the caller's list do not reach this snapshot.
     */
    val items = todos.toList()

    /**
     * With duplicate ids the first match wins; an unknown id gives null.
     */
    fun byId(id: String): StudyTodo? = items.find { it.id == id }

    fun open(): List<StudyTodo> = items.filter { !it.done }

    fun overdue(): List<StudyTodo> = items.filter { it.isOverdue(now) }

    fun dueToday(): List<StudyTodo> =
        items.filter { !it.done }.filter { it.dueAt?.toLocalDate() == now.toLocalDate() }

    fun dueWithin(days: Int): List<StudyTodo> {
        val end = now.toLocalDate().plusDays(days.toLong())
        return items.filter { !it.done }.filter {
            val d = it.dueAt?.toLocalDate()
            d != null && !d.isAfter(end)
        }
    }

    fun todayLoadMinutes(): Int = dueToday().sumOf { it.estimateMinutes }

    fun update(id: String, transform: (StudyTodo) -> StudyTodo): List<StudyTodo> =
        items.map { if (it.id == id) transform(it) else it }

    fun toggleDone(id: String): List<StudyTodo> = update(id) {
        // Reopening clears doneAt so a later completion stamps a fresh time.
        if (it.done) it.copy(done = false, doneAt = null) else it.copy(done = true, doneAt = now)
    }

    fun postpone(id: String, days: Long = 1): List<StudyTodo> = update(id) {
        it.copy(dueAt = (it.dueAt ?: now).plusDays(days))
    }

    fun setPriority(id: String, priority: StudyPriority): List<StudyTodo> =
        update(id) { it.copy(priority = priority) }

    fun batchComplete(ids: List<String>): List<StudyTodo> {
        val set = ids.toSet()
        return items.map { if (it.id in set) it.copy(done = true, doneAt = now) else it }
    }

    fun batchPostpone(ids: List<String>, days: Long = 1): List<StudyTodo> {
        val set = ids.toSet()
        return items.map { if (it.id in set) it.copy(dueAt = (it.dueAt ?: now).plusDays(days)) else it }
    }

    fun batchRemove(ids: List<String>): List<StudyTodo> {
        val set = ids.toSet()
        return items.filterNot { it.id in set }
    }

    // --- 聚合 ---

    /** 聚合手动待办（不含习惯生成的）、未完成作业和未结束考试的复习任务为 PlannedTask，并排序。 */
    fun aggregate(
        assignments: List<StudyAssignment> = emptyList(),
        exams: List<StudyExam> = emptyList(),
    ): List<PlannedTask> {
        val tasks = mutableListOf<PlannedTask>()
        items.forEach { t ->
            if (t.habitId == null) {
                tasks += PlannedTask(
                    id = "todo-${t.id}", title = t.title, source = TodoSource.MANUAL,
                    courseName = t.courseName, dueAt = t.dueAt, priority = t.priority,
                    estimateMinutes = t.estimateMinutes, done = t.done, sourceRefId = t.id,
                    reason = "手动添加", score = 0.0,
                )
            }
        }
        assignments.filter { it.status.open }.forEach { a ->
            val remaining = (1f - a.completion()).coerceIn(0f, 1f)
            val est = (a.estimatedMinutes * remaining).toInt().coerceAtLeast(5)
            tasks += PlannedTask(
                id = "asg-${a.id}", title = a.title, source = TodoSource.ASSIGNMENT,
                courseName = a.courseName, dueAt = a.dueAt, priority = a.priority,
                estimateMinutes = est, done = false, sourceRefId = a.id,
                reason = "作业 · 完成度 ${(a.completion() * 100).toInt()}%", score = 0.0,
            )
        }
        // Only exams that have not ended count; the task is due at the exam start, e.g. 3
        // unchecked review items give 75 minutes.
        exams.filter { it.endAt.isAfter(now) }.forEach { e ->
            val unchecked = e.reviewChecklist.count { !it.done }
            if (unchecked > 0) {
                val est = (25 * unchecked).coerceAtLeast(15)
                tasks += PlannedTask(
                    id = "exam-${e.id}", title = "${e.courseName} 考前复习", source = TodoSource.EXAM,
                    courseName = e.courseName, dueAt = e.startAt, priority = StudyPriority.HIGH,
                    estimateMinutes = est, done = false, sourceRefId = e.id,
                    reason = "考试复习 · 还剩 ${unchecked} 个知识点", score = 0.0,
                )
            }
        }
        // `rank` appends its own reasons to the reason text set here and replaces the placeholder
        // score.
        return rank(tasks)
    }

    /** 按 score 降序，再按截止时间、id 排序。 */
    fun rank(tasks: List<PlannedTask>): List<PlannedTask> {
        // The score is rebuilt from zero, so any incoming score is ignored.
        return tasks.map { t ->
            var score = 0.0
            val reasons = mutableListOf(t.reason)
            val due = t.dueAt
            if (due != null && !t.done) {
                val mins = ChronoUnit.MINUTES.between(now, due)
                if (mins < 0) {
                    // Whole days late, truncated: 30 hours late is 1800 minutes, so 1 day and 110
                    // points; the extra is capped at 60, from 6 days on.
                    val overdueDays = -mins / (60 * 24)
                    score += 100 + (overdueDays * 10.0).coerceAtMost(60.0)
                    reasons += "已逾期 ${overdueDays} 天"
                } else {
                    // This counts calendar days, so a task due tomorrow at 00:10 is "tomorrow"
                    // even if only minutes away; 2 days adds 25, 7 adds 0, and later dates add
                    // nothing.
                    val days = ChronoUnit.DAYS.between(now.toLocalDate(), due.toLocalDate())
                    when {
                        days == 0L -> { score += 60; reasons += "今天到期" }
                        days == 1L -> { score += 40; reasons += "明天到期" }
                        days in 2..7 -> { score += (7 - days) * 5; reasons += "${days} 天后到期" }
                    }
                }
            }
            score += when (t.priority) {
                StudyPriority.CRITICAL -> 40.0.also { reasons += "紧急" }
                StudyPriority.HIGH -> 25.0.also { reasons += "高优先级" }
                StudyPriority.NORMAL -> 10.0
                StudyPriority.LOW -> 0.0
            }
            // Exam tasks are also HIGH, so they get 25 + 50 on top of any due bonus.
            if (t.source == TodoSource.EXAM) { score += 50; reasons += "考试临近" }
            // 短任务加分，长任务减分
            if (t.estimateMinutes <= 30) score += 8 else if (t.estimateMinutes > 120) score -= 6
            // Done tasks skip the due bonus, so at most 40 + 50 + 8 − 1000 = −902, below any open
            // task, whose lowest score is −6.
            if (t.done) score -= 1000
            // Ties go to the earliest due time, with undated tasks last, then to id.
            t.copy(score = score, reason = reasons.joinToString(" · "))
        }.sortedWith(compareByDescending<PlannedTask> { it.score }.thenBy { it.dueAt ?: LocalDateTime.MAX }.thenBy { it.id })
    }

    /** 日计划：按 rank 顺序放入不超出 capacityMinutes 的任务，其余归入溢出。 */
    fun planFor(
        date: LocalDate,
        capacityMinutes: Int,
        assignments: List<StudyAssignment> = emptyList(),
        exams: List<StudyExam> = emptyList(),
    ): DailyPlan {
        // Tasks without a due date or due before `date` are excluded.
        val all = aggregate(assignments, exams).filter { t ->
            val d = t.dueAt?.toLocalDate()
            d != null && !d.isBefore(date)
        }
        val picked = mutableListOf<PlannedTask>()
        val overflow = mutableListOf<PlannedTask>()
        var acc = 0
        for (t in all) {
            // The loop does not stop at the first miss: with capacity 60 and tasks of 45, 30 and
            // 10, the 30 overflows and the 10 still fits. Done tasks also use capacity.
            if (acc + t.estimateMinutes <= capacityMinutes) { picked += t; acc += t.estimateMinutes } else overflow += t
        }
        // Both totals cover every filtered task, including overflow.
        val totalEst = all.sumOf { it.estimateMinutes }
        val completedEst = all.filter { it.done }.sumOf { it.estimateMinutes }
        return DailyPlan(date, picked, overflow, totalEst, capacityMinutes, completedEst)
    }

    /**
     * Negative days gives an empty list. Each day re-filters independently, so a task due Friday
     * appears in every plan from Monday to Friday.
     */
    fun planForRange(
        startDate: LocalDate,
        days: Int,
        capacityMinutes: Int,
        assignments: List<StudyAssignment> = emptyList(),
        exams: List<StudyExam> = emptyList(),
    ): List<DailyPlan> = (0 until days.coerceAtLeast(0)).map {
        planFor(startDate.plusDays(it.toLong()), capacityMinutes, assignments, exams)
    }

    fun weekPlan(
        startDate: LocalDate,
        capacityMinutes: Int,
        assignments: List<StudyAssignment> = emptyList(),
        exams: List<StudyExam> = emptyList(),
    ): WeeklyPlan = WeeklyPlan(startDate, planForRange(startDate, 7, capacityMinutes, assignments, exams))

    // --- 统计 ---

    /** 近 N 天创建的待办的完成率。 */
    fun completionRate(days: Int = 7): Float {
        val end = now.toLocalDate()
        // The window includes today: days = 7 starts six days back, and days ≤ 1 covers today
        // only.
        val start = end.minusDays((days - 1).coerceAtLeast(0).toLong())
        val scoped = items.filter { !it.createdAt.toLocalDate().isBefore(start) }
        if (scoped.isEmpty()) return 0f
        return scoped.count { it.done }.toFloat() / scoped.size
    }

    fun openCountByTag(): Map<String, Int> = items.filter { !it.done }
        .flatMap { it.tags }.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }.toMap()

    fun openCountByCourse(): Map<String, Int> = items.filter { !it.done }
        .mapNotNull { it.courseName }.groupingBy { it }.eachCount()

    fun remainingMinutes(): Int = open().sumOf { it.estimateMinutes }
}
