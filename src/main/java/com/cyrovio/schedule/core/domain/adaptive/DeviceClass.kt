/*
 * Maps a window size class to a coarse device class for layout choices.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 设备类别。
 *
 * 有已知姿态或测得铰链时为折叠屏，否则按短边尺寸分类。
 */
enum class DeviceClass(
    val label: String,
) {
    Phone("手机"),
    Foldable("折叠屏"),
    Tablet("平板"),
    Desktop("桌面"),
    ;

    companion object {
        fun from(window: WindowSizeClass2): DeviceClass =
            when {
                // The fold check runs first, so a window with a known posture or a measured hinge
                // is Foldable even with a 900dp short side.
                window.fold.posture != DevicePosture.Unknown || window.fold.hasMeasuredHinge -> Foldable
                window.shortSideDp >= 900f -> Desktop
                window.shortSideDp >= 600f -> Tablet
                else -> Phone
            }
    }
}
