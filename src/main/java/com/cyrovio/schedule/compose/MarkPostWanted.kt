/*
 * Marks a post as wanted through the API and copies the returned contact and want count into the
 * caller's Compose state. It toasts either outcome, then clears the busy flag.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.MarketplaceApi

internal suspend fun markPostWanted(
    api: MarketplaceApi,
    post: MarketplaceApi.MarketplacePost,
    context: Context,
    revealedContactState: MutableState<String>,
    wantCountState: MutableIntState,
    busyState: MutableState<Boolean>
) {
    val res = api.markWant(post.id)
    if (res.success) {
        // A blank contact or a non-positive count leaves the existing state as it was, so a
        // returned wantCount of 0 keeps the shown count.
        if (res.contact.isNotBlank()) revealedContactState.value = res.contact
        if (res.wantCount > 0) wantCountState.intValue = res.wantCount
        Toast.makeText(context, res.message.ifBlank { "已标记想要" }, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, res.message.ifBlank { "操作失败" }, Toast.LENGTH_SHORT).show()
    }
    busyState.value = false
}
