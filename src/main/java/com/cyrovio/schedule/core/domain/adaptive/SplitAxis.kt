/*
 * isHorizontal holds only for TopBottom and isVertical only for LeftRight, so exactly one is true.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · 分割轴
 */
enum class SplitAxis(val label: String) {
    LeftRight("左右"),
    TopBottom("上下");

    val isHorizontal: Boolean get() = this == TopBottom
    val isVertical: Boolean get() = this == LeftRight
}
