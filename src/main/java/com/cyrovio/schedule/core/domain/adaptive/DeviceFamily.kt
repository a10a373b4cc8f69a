package com.cyrovio.schedule.core.domain.adaptive

/**
 * 设备预设所属的设备家族。
 */
enum class DeviceFamily(
    val label: String,
) {
    /** 手机。 */
    Phone("手机"),

    /** 折叠屏。 */
    Foldable("折叠屏"),

    /** 平板。 */
    Tablet("平板"),

    /** 桌面窗口。 */
    Desktop("桌面"),
    /**
     * Same four entries as DeviceClass, but stored per preset, not derived.
     */
    ;
}
