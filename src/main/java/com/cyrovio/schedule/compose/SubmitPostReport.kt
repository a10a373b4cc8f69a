/*
 * Sends a report on a post with the reason the user typed and toasts the result. On success it
 * hides the report box and empties the reason.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

internal suspend fun submitPostReport(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    context: Context,
    reportReasonState: MutableState<String>,
    showReportBoxState: MutableState<Boolean>
) {
    // A blank or whitespace-only reason is replaced by a default reason before sending.
    val reason = reportReasonState.value.ifBlank { "疑似违规内容" }
    val res = api.reportPost(post.id, reason)
    Toast.makeText(context, res.message.ifBlank { if (res.success) "已举报" else "举报失败" }, Toast.LENGTH_SHORT).show()
    if (res.success) {
        showReportBoxState.value = false
        reportReasonState.value = ""
    }
}
