/*
 * Describes foldable postures with a label and a layout hint, and derives side-by-side or
 * top-bottom suggestions from Book and Tabletop.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 折叠屏姿态。
 */
enum class DevicePosture(
    val label: String,
    val hint: String,
) {
    /** 展开平放。 */
    Flat("展开平放", "按宽度档决定栏数"),

    /** 书本姿态（铰链竖直）。 */
    Book("书本态", "两半各放一栏，跨铰链内容会被遮住"),

    /** 桌面姿态（铰链水平）。 */
    Tabletop("桌面态", "上下分区，上屏展示、下屏控制"),

    /** 合盖。 */
    Folded("合盖", "单栏，按小屏处理"),

    /** 尚未测得姿态。 */
    Unknown("未知", "退回纯尺寸分类"),
    ;

    /** 半开姿态（Book / Tabletop）。 */
    val isHalfOpened: Boolean get() = this == Book || this == Tabletop

    /** 适合左右分栏。 */
    val suggestsSideBySide: Boolean get() = this == Book

    /** 适合上下分区。 */
    val suggestsTopBottom: Boolean get() = this == Tabletop

    companion object {
        /**
         * A fully open device is always Flat, whatever the hinge direction; half-open picks Book
         * for a vertical hinge, else Tabletop. Folded and Unknown never come from here.
         */
        fun fromHalfOpened(halfOpened: Boolean, verticalHinge: Boolean): DevicePosture =
            when {
                !halfOpened -> Flat
                verticalHinge -> Book
                else -> Tabletop
            }
    }
}
