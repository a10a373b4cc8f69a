/*
 * Sign-in outcomes, each paired with the Chinese label shown for it.
 */
package com.cyrovio.schedule.compose.xxt

enum class XxtSignOutcome(val label: String) {
    Success("签到成功"),
    Failed("签到失败"),
    Missed("未签到"),
    Unknown("状态未知")
}
