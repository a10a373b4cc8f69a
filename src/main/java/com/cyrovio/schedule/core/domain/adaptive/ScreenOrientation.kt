/*
 * Lists requested screen orientations as plain data. Each constant carries UI labels and four
 * flags, and isExplicit, rotates and summary are derived from the constant itself. No constant
 * sets both isLandscape and isPortrait; Unspecified, Sensor and FullSensor set neither.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · 屏幕方向模型（纯数据，不依赖 Android）
 */
enum class ScreenOrientation(
    /** 中文标签（直接用于 UI）。 */
    val label: String,
    /** 极简标签（空间有限时使用）。 */
    val shortLabel: String,
    /** 是否横屏。 */
    val isLandscape: Boolean,
    /** 是否竖屏。 */
    val isPortrait: Boolean,
    /** 是否随传感器转向。 */
    val usesSensor: Boolean,
    /** 是否锁定方向。 */
    val locks: Boolean,
) {
    /** 跟随系统默认。 */
    Unspecified("跟随系统", "系统", isLandscape = false, isPortrait = false, usesSensor = false, locks = false),

    /** 强锁竖屏。 */
    Portrait("竖屏", "竖", isLandscape = false, isPortrait = true, usesSensor = false, locks = true),

    /** 强锁横屏。 */
    Landscape("横屏", "横", isLandscape = true, isPortrait = false, usesSensor = false, locks = true),

    /** 允许传感器在横竖正反之间切换。 */
    Sensor("传感器", "传感", isLandscape = false, isPortrait = false, usesSensor = true, locks = false),

    /** 偏好竖屏，但尊重系统旋转锁。 */
    UserPortrait("用户竖屏", "用户竖", isLandscape = false, isPortrait = true, usesSensor = false, locks = false),

    /** 偏好横屏，但尊重系统旋转锁。 */
    UserLandscape("用户横屏", "用户横", isLandscape = true, isPortrait = false, usesSensor = false, locks = false),

    /** 允许全四向传感器。 */
    FullSensor("全传感器", "全传感", isLandscape = false, isPortrait = false, usesSensor = true, locks = false);

    /** 是否明确指定了方向（区分 Unspecified）。 */
    val isExplicit: Boolean get() = this != Unspecified

    /** 是否可能转向（传感器或 Unspecified）。 */
    val rotates: Boolean get() = usesSensor || this == Unspecified

    /**
     * UI 层简介。例如“固定横屏，忽略传感器”。
     */
    val summary: String
        get() = when (this) {
            // This when covers every constant, so a new constant fails to compile until it gets a
            // summary here.
            Unspecified -> "由系统与用户旋转锁共同决定"
            Portrait -> "固定竖屏，忽略传感器"
            Landscape -> "固定横屏，忽略传感器"
            Sensor -> "允许横竖与反向"
            // Only Portrait and Landscape set locks. The User variants keep the orientation
            // preference but leave locks false.
            UserPortrait -> "偏好竖屏，但尊重系统旋转锁"
            UserLandscape -> "偏好横屏，但尊重系统旋转锁"
            FullSensor -> "四向传感器，适合视频"
        }
}
