/*
 * Submits feedback text, contact and screenshots, then updates the caller's Compose state. Images
 * are read into file parts on the IO dispatcher before the request; loading is cleared afterwards,
 * then success resets the form or failure sets error.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyrovio.schedule.core.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendFeedback(
    vm: AppViewModel,
    uris: SnapshotStateList<Uri>,
    context: Context,
    content: MutableState<String>,
    contact: MutableState<String>,
    loading: MutableState<Boolean>,
    success: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val parts = withContext(Dispatchers.IO) {
        uris.mapIndexedNotNull { index, uri ->
            val bytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull() ?: return@mapIndexedNotNull null
            // Falls back to image/jpeg when the resolver reports no type; the file name always
            // ends in .jpg.
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            ApiClient.FilePart(
                fieldName = "images",
                fileName = "screenshot_$index.jpg",
                mime = mime,
                bytes = bytes,
            )
        }
    }
    val r = vm.core.appApi.submitFeedback(
        content = content.value.trim(),
        studentId = vm.core.prefs.user?.studentId,
        contact = contact.value.trim(),
        images = parts,
    )
    loading.value = false
    if (r.success) {
        success.value = true
        content.value = ""
        contact.value = ""
        uris.clear()
    } else {
        error.value = r.message.ifEmpty { "提交失败" }
    }
}
