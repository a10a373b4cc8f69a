package com.cyrovio.schedule.compose.uikit

/** 按钮语义角色。 */
enum class DsDialogActionRole {
    /** 取消等中性动作。 */
    Neutral,

    /** 确认 / 肯定。 */
    Confirm,

    /** 破坏性动作。 */
    Destructive,

    /** 破坏性动作（填充样式）。 */
    DestructiveFilled,
}
