/*
 * Lists cutout handling modes with their display labels.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 刘海/打孔屏的回避模式。
 */
enum class CutoutMode(
    val label: String,
) {
    /** 默认避让。 */
    Default("默认避让"),

    /** 不避让。 */
    Never("不避让"),

    /** 仅短边方向避让。 */
    ShortEdges("短边避让"),

    /** 始终避让。 */
    Always("始终避让"),
    ;

    /**
     * Only Never yields false; ShortEdges and Always count as avoiding.
     */
    val avoidsCutout: Boolean get() = this != Never
}
