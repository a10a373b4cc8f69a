/*
 * Names the eight drag handles of a resizable region. Each corner sets two of the four affects
 * flags, so callers can test each edge on its own instead of matching corners.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · 拖动边缘（纯 Kotlin）
 *
 * 四角 = 两条边的组合：用 affectsLeft / affectsTop / affectsRight / affectsBottom
 * 四个判定位即可判断一次拖动影响哪些边。
 */
enum class ResizeEdge {
    /**
     * Each side handle sets exactly one flag; for example, Left makes only affectsLeft true.
     */
    Left, Top, Right, Bottom,
    TopLeft, TopRight, BottomLeft, BottomRight;

    /** 拖动是否影响左边缘。 */
    val affectsLeft: Boolean get() =
        this == Left || this == TopLeft || this == BottomLeft

    /** 拖动是否影响上边缘。 */
    val affectsTop: Boolean get() =
        this == Top || this == TopLeft || this == TopRight

    /** 拖动是否影响右边缘。 */
    val affectsRight: Boolean get() =
        this == Right || this == TopRight || this == BottomRight

    /** 拖动是否影响下边缘。 */
    val affectsBottom: Boolean get() =
        this == Bottom || this == BottomLeft || this == BottomRight
}
