/*
 * Deletes a post by sending the "delete" action to updateOwnPostStatus, toasts the server message
 * or a fallback, then clears the busy flag.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

internal suspend fun deletePost(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    context: Context,
    onChanged: () -> Unit,
    onBack: () -> Unit,
    busyState: MutableState<Boolean>
) {
    val res = api.updateOwnPostStatus(post.id, "delete")
    Toast.makeText(context, res.message.ifBlank { if (res.success) "已删除" else "删除失败" }, Toast.LENGTH_SHORT).show()
    busyState.value = false
    // onChanged runs before onBack, and neither runs when the deletion fails.
    if (res.success) {
        onChanged()
        onBack()
    }
}
