/*
 * Helpers for a marketplace post screen that call MarketplaceApi and write the results into
 * Compose state. Posting and deleting a comment both call reload on success, passing the screen's
 * state holders, so the post, contact, counts and error are fetched again. On failure they show a
 * short Toast instead.
 */
package com.cyrovio.schedule.compose

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.cyrovio.schedule.core.network.MarketplaceApi
import kotlinx.coroutines.CoroutineScope

private suspend fun loadMarketplaceNetImage(api: MarketplaceApi, pathOrUrl: String): ImageBitmap? {
    // If the fetch gives null, decoding is skipped and null is returned.
    val bytes = api.fetchBytes(pathOrUrl) ?: return null
    return decodeSampledBytes(bytes, 960)
}

/** 发表留言：成功后清空输入框并重新加载帖子，失败时提示；结束后解除 busy 状态。 */
private suspend fun submitMarketplaceComment(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    context: android.content.Context,
    commentText: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    postId: String,
    postState: MutableState<MarketplaceApi.MarketplacePost?>,
    revealedContact: MutableState<String?>,
    wantCount: MutableIntState,
    favoritedByMe: MutableState<Boolean>,
    favoriteCount: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val r = api.addComment(post.id, commentText.value)
    if (r.success) {
        commentText.value = ""
        // The input is cleared before reload, so the sent text is gone even while the post
        // refreshes.
        reload(scope, loading, api, postId, postState, revealedContact, wantCount, favoritedByMe, favoriteCount, error)
    } else {
        // ifBlank uses the default text when the server message is empty or only whitespace.
        Toast.makeText(context, r.message.ifBlank { "留言失败" }, Toast.LENGTH_SHORT).show()
    }
    // This runs after either branch, so busy is cleared whether the comment was accepted or not.
    busy.value = false
}

/**
 * Unlike posting, deleting touches no busy flag or input text.
 */
private suspend fun deleteMarketplaceComment(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    comment: MarketplaceApi.MarketplaceComment,
    context: android.content.Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    postId: String,
    postState: MutableState<MarketplaceApi.MarketplacePost?>,
    revealedContact: MutableState<String?>,
    wantCount: MutableIntState,
    favoritedByMe: MutableState<Boolean>,
    favoriteCount: MutableIntState,
    error: MutableState<String?>,
) {
    val r = api.deleteComment(post.id, comment.id)
    if (r.success) {
        reload(scope, loading, api, postId, postState, revealedContact, wantCount, favoritedByMe, favoriteCount, error)
    } else {
        Toast.makeText(context, r.message.ifBlank { "删除失败" }, Toast.LENGTH_SHORT).show()
    }
}
