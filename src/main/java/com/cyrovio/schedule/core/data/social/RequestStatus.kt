package com.cyrovio.schedule.core.data.social

/**
 * 请求的处理状态。
 */
enum class RequestStatus(val label: String) {
    /**
     * label holds the Chinese text displayed for each request status.
     */
    PENDING("待审核"),
    APPROVED("已通过"),
    DECLINED("已拒绝"),
    WITHDRAWN("已撤回")
}
