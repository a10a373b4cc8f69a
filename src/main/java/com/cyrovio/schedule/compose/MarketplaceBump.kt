/*
 * Runs one bump request for the owner's post and writes the outcome into Compose state the caller
 * owns.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

/** Bump an owner's own post, toast the result, and call [onChanged] on success. */
internal suspend fun bumpOwnPostAndNotify(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    context: Context,
    onChanged: () -> Unit,
    postState: MutableState<MarketplaceApi.MarketplacePost>,
    busyState: MutableState<Boolean>,
) {
    val result = api.bumpOwnPost(post.id)
    Toast.makeText(context, result.message.ifBlank { "操作完成" }, Toast.LENGTH_SHORT).show()
    if (result.success) {
        // On success with no returned post, the displayed copy stays unchanged but onChanged still
        // runs.
        result.post?.let { postState.value = it }
        onChanged()
    }
    // Reset on both outcomes.
    busyState.value = false
}
