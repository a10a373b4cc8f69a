/*
 * Lists the six kinds of adaptive hint card, each with a display label.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 自适应提示卡片类型 */
enum class WindowHintKind(val label: String) {
    SplitDrag("拖动分屏"),
    PipPin("固定画中画"),
    FreeformResize("自由窗口缩放"),
    FocusPause("失焦暂停"),
    CompactWindow("窗口偏窄"),
    PipControls("画中画操作"),
}
