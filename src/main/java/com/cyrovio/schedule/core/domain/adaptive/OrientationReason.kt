/*
 * Names why an orientation was chosen, with a display label for each reason.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class OrientationReason(val label: String) {
    UserPreference("用户偏好"),
    DeviceDefault("设备默认"),
    FoldPosture("折叠姿态"),
    MultiWindow("多窗口由系统控制"),
    Pip("画中画由系统控制"),
    ContentRequiresWide("内容适合横屏"),
    AccessibilityLargeFont("大字体优先竖屏"),
    HardwareKeyboard("外接键盘"),
    AutoRotateOff("系统旋转锁已关闭"),
    TemporaryLock("临时锁定");

    /**
     * Every reason except DeviceDefault is shown to the user.
     */
    val isUserVisible: Boolean get() = this != DeviceDefault
}
