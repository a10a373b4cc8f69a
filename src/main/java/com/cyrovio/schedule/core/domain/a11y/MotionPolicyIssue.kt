package com.cyrovio.schedule.core.domain.a11y

/** Motion 规则审计问题 */
data class MotionPolicyIssue(
    val severity: MotionIssueSeverity,
    val tokenName: String?,
    val message: String,
)
