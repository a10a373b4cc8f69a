/*
 * Holds a parse outcome, and its expired and checksumFailed flags come only from keyword matches
 * in the warning and error texts.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 解析传输包文本的结果。失败时携带中文说明，供 UI 直接提示。
 */
data class TransferParseResult(
    val ok: Boolean,
    val pkg: TransferPackage? = null,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    val expired: Boolean get() = warnings.any { it.contains("过期") }
    val checksumFailed: Boolean get() = errors.any { it.contains("校验") || it.contains("损坏") }
}
