/*
 * Names each intent a parsed voice command can carry, paired with a Chinese display label, with
 * Unknown for unrecognized input.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 命令意图。未识别的输入对应 [Unknown]。
 */
enum class VoiceCommandIntent(val label: String) {
    ReadSchedule("朗读课表"),
    ReadAssignments("朗读作业"),
    ReadExams("朗读考试"),
    ReadBriefing("朗读简报"),
    Playback("播放控制"),
    SetSpeed("调整语速"),
    Search("搜索内容"),
    OpenPage("打开页面"),
    Help("寻求帮助"),
    Unknown("未识别"),
}
