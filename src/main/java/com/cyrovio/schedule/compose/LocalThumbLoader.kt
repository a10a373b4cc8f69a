package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

/** In-memory sampled preview for picked local images (no network); null if the image can't be read. */
internal fun loadLocalThumb(context: Context, uri: Uri): ImageBitmap? =
    runCatching {
        // A null stream and any exception thrown while reading or decoding both end as null.
        context.contentResolver.openInputStream(uri)?.use { s ->
            decodeSampledBytes(s.readBytes(), 240)
        }
    }.getOrNull()
