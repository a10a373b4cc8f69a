/*
 * Normalizes a raw failure kind, an optional HTTP status and a message into a SyncErrorClass.
 * classify maps each explicit kind to one class, sends Http to classifyHttp and sends Unknown to
 * guessFromMessage. classifyHttp itself falls back to guessFromMessage when the status is null.
 * isRetryable simply reads the class's own retryable flag.
 */
package com.cyrovio.schedule.core.data.sync

/** 将原始错误信息映射到 {@link SyncErrorClass}。 */
object SyncErrorClassifier {

    /**
     * 根据失败类别与可选的 HTTP 状态码综合判定错误分类。
     * 规则：显式类别直接映射；Http 类别按状态码判定；Unknown 类别按消息关键字兜底。
     */
    fun classify(
        kind: SyncErrorKind,
        httpStatus: Int? = null,
        message: String = ""
    ): SyncErrorClass = when (kind) {
        SyncErrorKind.Network -> SyncErrorClass.Network
        SyncErrorKind.Timeout -> SyncErrorClass.Timeout
        SyncErrorKind.Cancelled -> SyncErrorClass.Cancelled
        SyncErrorKind.Corrupted -> SyncErrorClass.CorruptedPayload
        SyncErrorKind.Validation -> SyncErrorClass.Validation
        SyncErrorKind.Version -> SyncErrorClass.VersionMismatch
        SyncErrorKind.Conflict -> SyncErrorClass.Conflict
        SyncErrorKind.Authentication -> SyncErrorClass.Authentication
        SyncErrorKind.Authorization -> SyncErrorClass.Authorization
        SyncErrorKind.Quota -> SyncErrorClass.QuotaExceeded
        SyncErrorKind.Storage -> SyncErrorClass.StorageFull
        // An Http kind with no status ends up in keyword guessing through classifyHttp's null
        // branch.
        SyncErrorKind.Http -> classifyHttp(httpStatus, message)
        SyncErrorKind.Unknown -> guessFromMessage(message)
    }

    /** 按 HTTP 状态码精确映射，其余 5xx 归为 Network，其他归为 Unknown；无状态码时按消息兜底。 */
    fun classifyHttp(status: Int?, message: String = ""): SyncErrorClass = when {
        status == null -> guessFromMessage(message)
        // A success status such as 204 yields Unknown rather than any error class.
        status in 200..299 -> SyncErrorClass.Unknown // 非错误状态码
        status == 401 -> SyncErrorClass.Authentication
        status == 403 -> SyncErrorClass.Authorization
        status == 408 -> SyncErrorClass.Timeout
        status == 409 -> SyncErrorClass.Conflict
        status == 422 -> SyncErrorClass.Validation
        status == 429 -> SyncErrorClass.RateLimited
        status == 413 -> SyncErrorClass.QuotaExceeded
        // 507 is matched before the 500..599 range, so it becomes QuotaExceeded instead of
        // Network.
        status == 507 -> SyncErrorClass.QuotaExceeded
        // The remaining server errors fall here; for example, 503 becomes Network, while an
        // unlisted 404 falls through to Unknown.
        status in 500..599 -> SyncErrorClass.Network
        else -> SyncErrorClass.Unknown
    }

    /** 消息关键字兜底（中英文），无法判定时归为 Unknown。 */
    fun guessFromMessage(message: String): SyncErrorClass {
        // Lowercasing lets English keywords match in any case; the Chinese keywords are
        // unaffected.
        val text = message.lowercase()
        // The first matching branch wins, so "token timeout" gives Timeout rather than
        // Authentication. An empty message matches nothing and gives Unknown.
        return when {
            "timeout" in text || "超时" in text -> SyncErrorClass.Timeout
            "unauthorized" in text || "token" in text || "登录" in text -> SyncErrorClass.Authentication
            "forbidden" in text || "权限" in text -> SyncErrorClass.Authorization
            "quota" in text || "配额" in text || "空间" in text -> SyncErrorClass.QuotaExceeded
            "conflict" in text || "冲突" in text -> SyncErrorClass.Conflict
            "corrupt" in text || "损坏" in text -> SyncErrorClass.CorruptedPayload
            "version" in text || "版本" in text -> SyncErrorClass.VersionMismatch
            "network" in text || "网络" in text || "连接" in text -> SyncErrorClass.Network
            else -> SyncErrorClass.Unknown
        }
    }

    /** 该错误分类是否可重试。 */
    fun isRetryable(clazz: SyncErrorClass): Boolean = clazz.retryable
}
