/*
 * Records one user's application to join a post; status defaults to PENDING when omitted.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/** 加入申请（待审核 / 结果） */
data class JoinRequest(
    val id: String,
    val postId: String,
    val userId: String,
    val userName: String,
    val message: String,
    val createdAt: LocalDateTime,
    val status: RequestStatus = RequestStatus.PENDING
) {
    /**
     * True only while status equals PENDING, false for every other RequestStatus value.
     */
    val pending get() = status == RequestStatus.PENDING
}
