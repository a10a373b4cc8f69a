/*
 * Holds a snapshot of device, display, locale and app fields, each with a default so it can be
 * built with no arguments. It also derives user-facing labels: the device label joins the
 * non-blank manufacturer and model (a blank manufacturer with model "X" gives "X"), and the OS
 * label shows only the SDK level when release is blank.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 设备环境字段定义。
 */
data class EnvironmentProbe(
    val sdkInt: Int = DEFAULT_SDK_INT,
    val release: String = "",
    val manufacturer: String = "",
    val brand: String = "",
    val model: String = "",
    val device: String = "",
    val locale: String = "",
    val timeZoneId: String = "",
    val isDarkMode: Boolean = false,
    val isLowRamDevice: Boolean = false,
    val isBatterySaver: Boolean = false,
    /** 屏幕宽/高（dp）。 */
    val widthDp: Int = DEFAULT_WIDTH_DP,
    val heightDp: Int = DEFAULT_HEIGHT_DP,
    val hasNetwork: Boolean = false,
    val appVersion: String = "",
) {
    /** 是否平板（≥ 600dp）。 */
    val isTablet: Boolean get() = widthDp >= TABLET_MIN_WIDTH_DP

    /** 用户可见的设备描述标签：厂商与型号中非空者拼接，均为空时为“未知机型”。 */
    val deviceLabel: String
        get() = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "未知机型" }

    /** 用户可见的系统版本标签。 */
    val osLabel: String
        get() = if (release.isBlank()) "Android $sdkInt" else "Android $release (API $sdkInt)"

    companion object {
        // Android API 26 = 8.0。
        const val DEFAULT_SDK_INT: Int = 26
        const val DEFAULT_WIDTH_DP: Int = 360
        const val DEFAULT_HEIGHT_DP: Int = 780
        /**
         * Since isTablet compares with >=, a width of exactly 600dp counts as a tablet, while the
         * 360dp default does not.
         */
        const val TABLET_MIN_WIDTH_DP: Int = 600
    }
}
