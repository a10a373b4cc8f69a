/*
 * Lists the actions a picture-in-picture window may show, each with a label and a transport flag.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 画中画可暴露动作；transport 标记播放类动作。 */
enum class PipAction(
    val label: String,
    val transport: Boolean,
) {
    PlayPause("播放/暂停", true),
    Previous("上一个", true),
    Next("下一个", true),
    Mute("静音", true),
    Close("关闭", false),
    Open("回到应用", false),
}
