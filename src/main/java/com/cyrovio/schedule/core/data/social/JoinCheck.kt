package com.cyrovio.schedule.core.data.social

/** 加入校验结果 */
data class JoinCheck(
    val ok: Boolean,
    val reason: String,
    /** 是否需要发起人审核 */
    val requiresApproval: Boolean = false,
    val canWaitlist: Boolean = false,
    val alreadyMember: Boolean = false,
    val isHost: Boolean = false
)
