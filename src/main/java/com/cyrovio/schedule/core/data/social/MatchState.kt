/*
 * Enumerates match states, each carrying a fixed display label string.
 */
package com.cyrovio.schedule.core.data.social

enum class MatchState(val label: String) {
    SUGGESTED("待申请"),
    REQUESTED("已申请"),
    MATCHED("已匹配"),
    DECLINED("已拒绝"),
    WITHDRAWN("已撤回"),
}
