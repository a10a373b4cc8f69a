/*
 * Each constant pairs a join mode with its display label.
 */
package com.cyrovio.schedule.core.data.social

/** 加入规则：直接加入 / 需发起人审核 */
enum class JoinPolicy(val label: String) {
    OPEN("直接加入"),
    APPROVAL("发起人审核")
}
