/*
 * Models one assignment or lab task as an immutable record and derives deadline and progress
 * figures from it, using a current time the caller supplies. Overdue checks need both an open
 * status and a passed dueAt; minutesLeft counts whole minutes to dueAt; normalizedScore scales
 * score against scoreMax; completion merges progressPercent with the checklist fraction from
 * checkFraction.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 学习模块 · 作业 / 实验任务。
 */
data class StudyAssignment(
    val id: String,
    val courseName: String,
    val title: String,
    val detail: String = "",
    /** 提交截止时间（绝对时间），用于倒计时与逾期判断。 */
    val dueAt: LocalDateTime,
    val status: AssignmentStatus = AssignmentStatus.NOT_STARTED,
    val priority: StudyPriority = StudyPriority.NORMAL,
    /** 预计完成所需分钟。 */
    val estimatedMinutes: Int = 60,
    /** 0..100 进度。 */
    val progressPercent: Int = 0,
    /** 关键步骤检查项。 */
    val steps: List<StudyCheckItem> = emptyList(),
    val tags: List<String> = emptyList(),
    val links: List<String> = emptyList(),
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime,
    /** 提交时间。 */
    val submittedAt: LocalDateTime? = null,
    /** 评分（由 [scoreMax] 定义满分）。 */
    val score: Double? = null,
    val scoreMax: Double = 100.0,
    /** 教师评语。 */
    val feedback: String = "",
    /** 提前多少分钟提醒（默认 1 小时前）。 */
    val reminderLeadMinutes: Int = 60,
    /** 已经触发过提醒的节点（提前量）。 */
    val remindedLeadMinutes: Set<Int> = emptySet(),
) {
    /** 是否已逾期（未完成却过了截止）。 */
    fun isOverdue(now: LocalDateTime): Boolean = status.open && dueAt.isBefore(now)

    /** 剩余分钟（负数表示已逾期多久）。 */
    fun minutesLeft(now: LocalDateTime): Long = ChronoUnit.MINUTES.between(now, dueAt)

    /**
     * 得分占比 0..100：按 score/scoreMax 换算；scoreMax ≤ 0 时为 null。
     */
    fun normalizedScore(): Double? = score?.let { s ->
        if (scoreMax <= 0.0) null else (s / scoreMax * 100.0).coerceIn(0.0, 100.0)
    }

    /** 完成度 0..1：已提交/已评分按 100%，否则取 progressPercent 与 checklist 进度的较大值。 */
    fun completion(): Float = when (status) {
        // Submitted or graded work counts as fully complete, whatever progressPercent or steps
        // say.
        AssignmentStatus.SUBMITTED, AssignmentStatus.GRADED -> 1f
        else -> {
            // Clamping means an out-of-range value such as 150 gives 1.0, not 1.5.
            val byPercent = progressPercent.coerceIn(0, 100) / 100f
            val byChecklist = steps.checkFraction()
            // The larger value wins, so either source can drive completion: progressPercent 30
            // with 3 of 4 steps done gives max(0.3, 0.75) = 0.75.
            maxOf(byPercent, byChecklist)
        }
    }
}
