/*
 * Bundles a window size class with the user's preference, the content kind and system flags into
 * one value. The orientation, tabletop and wideByNature properties are recomputed from window and
 * deviceClass on every read.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 方向裁决的输入。 */
data class OrientationRequest(
    val window: WindowSizeClass2,
    val preference: OrientationPreference = OrientationPreference.FollowSystem,
    val content: OrientationContent = OrientationContent.Schedule,
    val deviceClass: DeviceClass = DeviceClass.from(window),
    val isMultiWindow: Boolean = false,
    val isPip: Boolean = false,
    val autoRotateEnabled: Boolean = true,
    val hasHardwareKeyboard: Boolean = false,
    val systemDarkMode: Boolean = false,
) {
    val orientation: WindowOrientation get() = window.orientation
    val tabletop: Boolean get() = window.fold.isTabletop
    /**
     * True only for the Tablet and Desktop device classes; every other class gives false.
     */
    val wideByNature: Boolean get() = deviceClass in setOf(DeviceClass.Tablet, DeviceClass.Desktop)

    companion object {
        fun of(
            widthDp: Float,
            heightDp: Float,
            preference: OrientationPreference = OrientationPreference.FollowSystem,
            content: OrientationContent = OrientationContent.Schedule,
        ): OrientationRequest {
            // The size class is built once and feeds both window and DeviceClass.from, so the two
            // agree; the system flags keep their defaults (not multi-window, auto-rotate on).
            val wsc = WindowSizeClass2.of(widthDp, heightDp)
            return OrientationRequest(wsc, preference, content, deviceClass = DeviceClass.from(wsc))
        }
    }
}
