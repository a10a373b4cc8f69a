/*
 * Names the three hinge directions; isVertical and isHorizontal are both false only for None.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 铰链在屏幕上的方向。
 *
 * - [None]：整屏无铰链。
 * - [Vertical]：铰链竖向穿过屏幕，把屏幕切成左右两部分。
 * - [Horizontal]：铰链横向穿过屏幕，把屏幕切成上下两部分。
 */
enum class HingeOrientation(val label: String) {
    None("无铰链"),
    Vertical("竖向铰链"),
    Horizontal("横向铰链"),
    ;

    /** 铰链是否竖向。 */
    val isVertical: Boolean get() = this == Vertical

    /** 铰链是否横向。 */
    val isHorizontal: Boolean get() = this == Horizontal
}
