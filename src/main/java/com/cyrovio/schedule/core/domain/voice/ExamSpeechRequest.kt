package com.cyrovio.schedule.core.domain.voice

/**
 * 输入与选项。把"数据"和"如何念"分开。
 */
data class ExamSpeechRequest(
    val dateLabel: String,
    val exams: List<ExamSpeechInput> = emptyList(),
    val options: ScriptOptions = ScriptOptions.Default,
    val scriptId: String = "exam-script",
)
