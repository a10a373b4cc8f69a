/*
 * Carries either extracted text with a format label or an error message. The accessors let callers
 * read each case without a when, and exactly one of them is non-null.
 */
package com.cyrovio.schedule.core.data.importing

// 文档正文抽取的结果：成功携带纯文本与展示用格式名，失败携带面向用户的错误信息。
sealed class DocumentTextOutcome {
    data class Success(val text: String, val formatLabel: String) : DocumentTextOutcome()
    data class Failure(val message: String) : DocumentTextOutcome()

    /** 抽取成功时的纯文本正文；失败时为 null。 */
    val textOrNull: String? get() = (this as? Success)?.text
    /** 抽取失败时的错误消息；成功时为 null。 */
    val errorMessage: String? get() = (this as? Failure)?.message
    val failed: Boolean get() = this is Failure
}
