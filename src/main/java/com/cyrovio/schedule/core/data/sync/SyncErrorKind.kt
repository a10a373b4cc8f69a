/*
 * These are the raw failure categories from callers. Each one except Http and Unknown maps
 * directly to a single SyncErrorClass.
 */
package com.cyrovio.schedule.core.data.sync

/** 调用层传入的原始失败类别，由 [SyncErrorClassifier] 结合 HTTP 状态码与消息归一为 [SyncErrorClass]。 */
enum class SyncErrorKind {
    Network,
    Timeout,
    Http,
    Authentication,
    Authorization,
    Quota,
    Storage,
    Conflict,
    Validation,
    Version,
    Corrupted,
    Cancelled,
    Unknown
}
