/*
 * Normalized sync error categories, each with a user-facing label and a retryable flag. Network,
 * timeout, rate limiting, cloud quota and Unknown are retryable; authentication, authorization,
 * local storage, conflict, validation, version, corruption, permission and cancellation are not.
 */
package com.cyrovio.schedule.core.data.sync

// ============================================================================
// 错误分类
// ============================================================================

/** 同步错误的归一化分类。 */
enum class SyncErrorClass(
    val label: String,
    /** 是否在用户重试后可能恢复 */
    val retryable: Boolean,
) {
    Network("网络异常", retryable = true),
    Timeout("请求超时", retryable = true),
    RateLimited("被限流", retryable = true),
    Authentication("登录已失效", retryable = false),
    Authorization("没有访问权限", retryable = false),
    /**
     * The cloud quota error is retryable, while the local StorageFull error below is not.
     */
    QuotaExceeded("云端空间已满", retryable = true),
    StorageFull("本机空间不足", retryable = false),
    Conflict("存在数据冲突", retryable = false),
    Validation("数据校验不通过", retryable = false),
    VersionMismatch("版本不兼容", retryable = false),
    CorruptedPayload("传输内容损坏", retryable = false),
    PermissionDenied("权限被拒绝", retryable = false),
    Cancelled("已被取消", retryable = false),
    Unknown("未知错误", retryable = true),
}
