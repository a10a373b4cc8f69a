/*
 * Turns the form's Compose state into one create or update request and reports the result through
 * that same state. The caller owns every state holder; this code reads the fields, clears
 * submittingState when the request returns, then shows a toast and calls onSaved or sets
 * errorState. Only the create branch reads pickedUris.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyrovio.schedule.core.network.MarketplaceApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Submit the create or edit form. When editing, saves via [MarketplaceApi.updateOwnPost];
 * otherwise compresses the picked images (off the main thread) and uploads them through
 * [MarketplaceApi.createPost]. On success calls [onSaved] with the post id and the earned
 * points, otherwise sets the error message.
 */
internal suspend fun submitMarketplacePost(
    isEdit: Boolean,
    editing: MarketplaceApi.MarketplacePost?,
    api: MarketplaceApi,
    context: Context,
    onSaved: (postId: String?, pointsEarned: Int) -> Unit,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    categoryState: MutableState<String>,
    priceState: MutableState<String>,
    freeState: MutableState<Boolean>,
    negotiableState: MutableState<Boolean>,
    conditionState: MutableState<String>,
    campusState: MutableState<String>,
    locationState: MutableState<String>,
    contactState: MutableState<String>,
    isAdState: MutableState<Boolean>,
    adLabelState: MutableState<String>,
    pickedUris: SnapshotStateList<Uri>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // Read once so the tutoring overrides and the request use the same category.
    val category = categoryState.value
    // Tutoring posts are never free and carry no item condition.
    val free = if (category == "tutoring") false else freeState.value
    val condition = if (category == "tutoring") "" else conditionState.value
    // Edit needs both the flag and a non-null post; isEdit with a null editing falls through to
    // create, while the later messages still follow isEdit.
    val result = if (isEdit && editing != null) {
        api.updateOwnPost(
            editing.id,
            titleState.value,
            descriptionState.value,
            category,
            priceState.value,
            free,
            negotiableState.value,
            condition,
            campusState.value,
            locationState.value,
            contactState.value,
            isAdState.value,
            adLabelState.value,
        )
    } else {
        // Decoding and re-encoding the images runs on the IO dispatcher, off the caller's thread.
        val images = withContext(Dispatchers.IO) { compressPickedImages(pickedUris, context) }
        api.createPost(
            titleState.value,
            descriptionState.value,
            category,
            priceState.value,
            free,
            negotiableState.value,
            condition,
            campusState.value,
            locationState.value,
            contactState.value,
            isAdState.value,
            adLabelState.value,
            images,
        )
    }.also { submittingState.value = false }

    // submittingState is already cleared here, before any toast or callback.
    if (result.success) {
        val msg = if (isEdit) {
            "修改已保存！"
        } else if (result.pointsRewarded > 0) {
            "发布成功！获得 +${result.pointsRewarded} 校内积分"
        } else {
            "发布成功！"
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        // A create takes the id from the returned post and passes null if there is none; an edit
        // falls back to the edited post's id.
        val postId = result.post?.id ?: editing?.id
        onSaved(postId, result.pointsRewarded)
    } else {
        // The server's message is used when present, else a generic retry text for the current
        // mode.
        errorState.value =
            result.message.ifBlank { if (isEdit) "保存失败，请稍后重试" else "发布失败，请稍后重试" }
    }
}
