/*
 * Lists the questionnaire question kinds, each with a display label.
 */
package com.cyrovio.schedule.core.data.academic

/** 评教问卷题型。 */
enum class EvalQuestionType(val label: String) {
    Score("打分题"),
    SingleChoice("单选题"),
    MultipleChoice("多选题"),
    Text("文本题")
}
