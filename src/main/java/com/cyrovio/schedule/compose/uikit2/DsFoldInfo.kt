/*
 * Describes a foldable hinge. Content should avoid it only when a hinge rect exists and
 * isSeparating is true; None holds all defaults.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.geometry.Rect

/** 折叠屏铰链信息。 */
data class DsFoldInfo(
    val hinge: Rect? = null,
    val isSeparating: Boolean = false,
    val orientation: FoldOrientation = FoldOrientation.Vertical,
) {
    /** 铰链区域存在且设备处于分离态时，内容区应避让。 */
    val shouldAvoid: Boolean get() = hinge != null && isSeparating

    companion object {
        /** 无折叠屏状态常量。 */
        val None = DsFoldInfo()
    }
}
