package com.cyrovio.schedule.core.domain.insight

/**
 * 单课成绩来源。
 *
 * SCORE: 百分制分数
 * GRADE_POINT: 绩点
 */
enum class GradeSource { SCORE, GRADE_POINT }
