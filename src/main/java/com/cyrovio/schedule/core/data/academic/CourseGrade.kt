/*
 * Holds one normalized course grade and derives level, pass state, grade points and display text
 * through getters that recompute on every access. Each derived value follows a fallback chain. A
 * parsed score outranks the raw score text for level and pass (pass means 60 or more). A supplied
 * gradePoint outranks score or level for points. Zero or a dash is the last resort. point(scale)
 * picks which derived value a caller gets.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 规范化后的单门课成绩。
 * [score] 为百分制；[gradePoint] 为该门课学分绩点（5 分制，0~5）。
 */
data class CourseGrade(
    val courseCode: String,
    val courseName: String,
    /** 学年学期码。 */
    val termCode: String,
    val credit: Double,
    /** 原始成绩文案（含优秀/良好等 label）；空表示无成绩。 */
    val scoreText: String = "",
    /** 百分制分数；无法判定为 null。 */
    val score: Double? = null,
    /** 原始学分绩点文案。 */
    val gradePointText: String = "",
    /** 学分绩点（5 分制）；未返回或不可解析为 null（兜底由 score 推算）。 */
    val gradePoint: Double? = null,
    /** 考试类型：正常考试/重修/补考 等。 */
    val examType: String = "",
    /** 初修/补重。 */
    val examNature: String = "",
    /** 课程属性原文（必修/公选/实践 ...）；归一由 [attribute] 给出。 */
    val courseAttribute: String = "",
    val teacher: String = "",
    val hours: Double = 0.0,
    /** 同一课程的第几次修读（1=初修，2+=重修/补考）。 */
    val attempt: Int = 1,
    /** 是否为被更晚一次修读覆盖掉的旧记录。 */
    val superseded: Boolean = false,
    /** 平时/期中/期末/实验等构成明细（可为空）。 */
    val details: List<GradeDetailItem> = emptyList(),
) {
    /** 课程属性归一类别；无法归类为 null。 */
    val attribute: CourseAttribute?
        get() = CourseAttribute.detect(courseAttribute)

    /** 修读类型（正常/重修/补考），未识别视为正常。 */
    val attemptKind: ExamAttempt
        get() = ExamAttempt.detect(examType) ?: ExamAttempt.Normal

    /** 等级：优先按分数判定，拿不到再退化用原始文本解析。 */
    val level: GradeLevel?
        get() = GradeLevel.of(score) ?: ScoreParser.parseLevel(scoreText)

    /** 是否及格（≥60）。既无分数又无等级记为不及格。 */
    val passed: Boolean
        get() = score?.let { it >= 60.0 } ?: (level.let { it != null && it != GradeLevel.Fail })

    /** 4 分制绩点：教务返回优先（反算 4 分制），否则按等级档折算。 */
    val point4: Double
        get() = gradePoint?.let { round2(it * 4.0 / 5.0) }
            ?: level?.point4 ?: 0.0

    /** 5 分制绩点：教务返回优先，否则由分数线性换算。 */
    val point5: Double
        get() = gradePoint ?: score?.let { round2(((it - 50.0) / 10.0).coerceIn(0.0, 5.0)) } ?: 0.0

    /** 单科折算绩点（按所选制式）。 */
    fun point(scale: GradeScale): Double = when (scale) {
        // A supplied gradePoint is rescaled to four points, so 4.5 becomes 3.6. Otherwise the
        // level's band value is used, else 0.
        GradeScale.Point4 -> point4
        // Returns gradePoint unchanged if present. Otherwise it computes (score − 50)/10 clamped
        // to 0..5, so 87 gives 3.7, 40 gives 0 and 100 or more gives 5.
        GradeScale.Point5 -> point5
        // Uses only the level band and ignores any supplied gradePoint. An unrecognized level
        // yields 0.
        GradeScale.Level -> level?.point4 ?: 0.0
        // Raw 制式直接取百分制分数
        GradeScale.Raw -> score ?: 0.0
    }

    /** 主成绩的展示文本（优先原始文案，其次百分制分数，否则用等级文案）。 */
    val displayScore: String
        get() = scoreText.ifBlank {
            // Reached only when scoreText is blank. A whole score prints without decimals (85.0 as
            // "85", 85.5 stays "85.5"). With neither score nor level, a dash is shown.
            score?.let { trimNum(it) } ?: level?.label ?: "—"
        }

    companion object {
        /**
         * Rounds half up to two decimals, for example 3.456 to 3.46.
         */
        private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0
        private fun trimNum(v: Double): String =
            if (abs(v - v.roundToInt()) < 1e-6) v.roundToInt().toString() else v.toString()
    }
}
