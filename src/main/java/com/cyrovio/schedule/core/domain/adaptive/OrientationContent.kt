/*
 * Content kinds, each with a display label and rotation flags. nudgePriority gives the default
 * nudge priority: Video is highest, and Reading and Form, which do not prefer landscape, get zero.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 当前页面/内容对旋转的偏好。 */
enum class OrientationContent(
    val label: String,
    val prefersLandscape: Boolean,
    val needsWide: Boolean,
) {
    Schedule("课表", prefersLandscape = true, needsWide = true),
    Reading("阅读", prefersLandscape = false, needsWide = false),
    Video("视频", prefersLandscape = true, needsWide = true),
    Form("表单", prefersLandscape = false, needsWide = false),
    Dashboard("仪表盘", prefersLandscape = true, needsWide = true),
    ;

    /** 提示 Nudge 的默认优先级。 */
    val nudgePriority: Int
        get() = when (this) {
            Video -> 90
            Schedule -> 70
            Dashboard -> 50
            Reading, Form -> 0
        }
}
