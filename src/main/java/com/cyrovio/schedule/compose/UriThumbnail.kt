/*
 * Opens the Uri stream and decodes the whole image into a Compose ImageBitmap with no sampling; a
 * thrown error, null stream or failed decode gives null.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// 从 Uri 解码缩略图；无法打开或解码时返回 null。
internal fun loadThumbnail(context: Context, uri: Uri): ImageBitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input)?.asImageBitmap()
    }
}.getOrNull()
