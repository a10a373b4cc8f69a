/*
 * Decodes an image from a content Uri into a Compose ImageBitmap on the calling thread.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// 同步解码缩略图；解码失败返回 null。
fun loadThumbnail(context: Context, uri: Uri): ImageBitmap? = runCatching {
    // Null also covers a missing stream and any exception; use closes the stream even if decoding
    // throws.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream)?.asImageBitmap()
    }
}.getOrNull()
