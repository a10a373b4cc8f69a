/*
 * Sends an owner status action for a post and toasts the outcome. On success it swaps in the post
 * returned by the server and calls onChanged.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

internal suspend fun updatePostStatus(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    nextAction: String,
    context: Context,
    onChanged: () -> Unit,
    postState: MutableState<MarketplaceApi.MarketplacePost>,
    busyState: MutableState<Boolean>
) {
    val res = api.updateOwnPostStatus(post.id, nextAction)
    Toast.makeText(context, res.message.ifBlank { "操作完成" }, Toast.LENGTH_SHORT).show()
    if (res.success) {
        // A null post in the response leaves postState unchanged, but onChanged still fires.
        res.post?.let { postState.value = it }
        onChanged()
    }
    busyState.value = false
}
