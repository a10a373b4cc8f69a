/*
 * Lists content kinds with a label, preferred aspect ratio and transport support; canEnter rejects
 * None.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 用户可画中画的内容类别。普通页面不提供画中画。 */
enum class PipContent(
    val label: String,
    val preferredAspect: Float,
    val supportsTransport: Boolean,
) {
    LiveClass("直播课", 16f / 9f, true),
    Countdown("倒计时", 1f, false),
    VideoLesson("录播课", 16f / 9f, true),
    None("普通页面", 1f, false),
}
