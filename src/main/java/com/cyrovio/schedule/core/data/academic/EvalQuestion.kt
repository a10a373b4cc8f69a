package com.cyrovio.schedule.core.data.academic

/**
 * 评教问卷的一道题。
 *
 * @property id 题目在表单内的标识（用于答题映射）。
 * @property title 题目标题/题干。
 * @property type 题型。
 * @property maxScore 打分题的满分。
 * @property options 选择题的选项文本列表。
 * @property required 是否必答。
 * @property weight 题目权重（缺省 1.0）。
 * @property dimension 评价维度；缺省为空串。
 */
data class EvalQuestion(
    val id: String,
    val title: String,
    val type: EvalQuestionType = EvalQuestionType.Score,
    val maxScore: Double = 5.0,
    val options: List<String> = emptyList(),
    val required: Boolean = true,
    val weight: Double = 1.0,
    val dimension: String = ""
)
