/*
 * Playback control commands, each paired with its Chinese spoken label.
 */
package com.cyrovio.schedule.core.domain.voice

/** 语音朗读可识别的控制指令。 */
enum class PlaybackDirective(val label: String) {
    Play("开始朗读"),
    Pause("暂停"),
    Resume("继续"),
    Stop("停止"),
    Next("下一段"),
    Previous("上一段"),
    Repeat("重复"),
    Mute("静音"),
    Unmute("取消静音"),
}
