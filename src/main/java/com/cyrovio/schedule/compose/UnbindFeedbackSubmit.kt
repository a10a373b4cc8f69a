/*
 * Reads every chosen image on the IO dispatcher into a multipart part named images, then sends the
 * unbind request with trimmed text fields and the bound ID. It writes the outcome into the passed
 * Compose states: loading is cleared, and success empties the image list while failure fills
 * error.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyrovio.schedule.core.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 读取所选图片并提交解绑申请，再把结果写回界面状态。
internal suspend fun submitUnbindFeedback(
    vm: AppViewModel,
    boundStudentId: String,
    uris: SnapshotStateList<Uri>,
    context: Context,
    targetStudentId: MutableState<String>,
    content: MutableState<String>,
    loading: MutableState<Boolean>,
    success: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val files = withContext(Dispatchers.IO) {
        // The index comes from the full Uri list, so a skipped unreadable image leaves a gap in
        // names, e.g. proof_0 and proof_2.
        uris.mapIndexedNotNull { index, uri ->
            // 读取失败的图片直接跳过
            val bytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull() ?: return@mapIndexedNotNull null
            ApiClient.FilePart(
                "images",
                "proof_$index.jpg",
                context.contentResolver.getType(uri) ?: "image/jpeg",
                bytes,
            )
        }
    }
    val result = vm.core.appApi.submitUnbindRequest(
        targetStudentId.value.trim(),
        boundStudentId,
        content.value.trim(),
        files,
    )
    // Cleared for both outcomes, before either branch runs.
    loading.value = false
    if (result.success) {
        success.value = true
        uris.clear()
    } else {
        // An empty server message falls back to the generic failure text.
        error.value = result.message.ifEmpty { "提交失败" }
    }
}
