/*
 * Toggles the current user's favorite on a post. On success it replaces the local favorited flag
 * and count with the server's values, then calls onChanged.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

internal suspend fun togglePostFavorite(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    onChanged: () -> Unit,
    context: Context,
    favoritedByMeState: MutableState<Boolean>,
    favoriteCountState: MutableIntState,
    busyState: MutableState<Boolean>
) {
    val res = api.toggleFavorite(post.id)
    if (res.success) {
        favoritedByMeState.value = res.favoritedByMe
        favoriteCountState.intValue = res.favoriteCount
        onChanged()
    }
    // The toast and the busy reset run whether or not the toggle succeeded, and a blank message
    // shows a generic fallback.
    Toast.makeText(context, res.message.ifBlank { "操作完成" }, Toast.LENGTH_SHORT).show()
    busyState.value = false
}
