package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 考试复习聚焦条目。
 *
 * ① 考试基础信息（科目/老师/时间/地点/类型/考核范围）
 * ② 复习清单（条目级进度追踪）
 * ③ 评分记录（多模拟考 + 预估成绩 + 最终成绩）
 *
 * @param type 考试类型，决定默认的成绩权重
 * @param reviewChecklist 结构化复习项目
 * @param mockScores 模拟考成绩序列
 * @param estimatedScore 预期成绩，null 表示尚未估算
 * @param actualScore 最终成绩，null 表示尚未出分
 */
data class StudyExam(
    val id: String,
    val courseName: String,
    val courseCode: String = "",
    val startAt: LocalDateTime,
    val endAt: LocalDateTime,
    val location: String = "",
    val seatNumber: String = "",
    val teacher: String = "",
    val type: ExamType = ExamType.FINAL,
    val scope: List<String> = emptyList(),
    val requiredItems: List<String> = emptyList(),
    val carriedItems: Set<String> = emptySet(),
    val reviewChecklist: List<StudyCheckItem> = emptyList(),
    val mockScores: List<Double> = emptyList(),
    val estimatedScore: Double? = null,
    val actualScore: Double? = null,
    val scoreMax: Double = 100.0,
    val weight: Double = type.weight,
    val notes: String = "",
    val tags: List<String> = emptyList(),
) {
    /** 考试时长（分钟） */
    val durationMinutes: Long
        get() = ChronoUnit.MINUTES.between(startAt, endAt)

    /** 归一化分数（0-100），满分不为正时返回 null */
    fun normalizedScore(): Double? =
        actualScore?.let { if (scoreMax <= 0.0) null else (it / scoreMax * 100.0).coerceIn(0.0, 100.0) }

    /** 按 requiredItems 的配齐覆盖率 */
    fun itemCoverage(): Float =
        if (requiredItems.isEmpty()) 1f
        // Counted by ExamTracker.missingItems, so coverage and the missing list agree.
        else (requiredItems.size - ExamTracker.missingItems(this).size).toFloat() / requiredItems.size

    /**
     * 基于复习清单的覆盖率，用于"复习完整度"展示。
     */
    fun scopeCoverage(): Float = reviewChecklist.checkFraction()
}
