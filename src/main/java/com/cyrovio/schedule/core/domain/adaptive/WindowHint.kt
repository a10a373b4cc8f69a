package com.cyrovio.schedule.core.domain.adaptive

/**
 * 自适应提示卡片的纯数据模型。
 */
data class WindowHint(
    val kind: WindowHintKind,
    val title: String,
    val body: String,
    val actionLabel: String,
    val priority: Int = 0,
    /** 是否可被用户关闭 */
    val dismissible: Boolean = true,
)
