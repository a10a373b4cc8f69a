/*
 * Pairs a restored MultiPaneState with its parse status. hasContent reads only the state, so a
 * result with ok=false can still carry content.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 恢复流程的结果
 *
 *  - state：恢复得到的 MultiPaneState
 *  - ok：是否完全解析成功
 *  - droppedLines：被丢弃的行数
 *  - error：可选错误描述
 */
data class RestoreResult(
    val state: MultiPaneState,
    val ok: Boolean,
    val droppedLines: Int,
    val error: String? = null,
) {
    val hasContent: Boolean get() = !state.isEmpty
}
