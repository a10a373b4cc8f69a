package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import com.cyrovio.schedule.core.network.ApiClient

/**
 * Compress each picked [Uri] to JPEG and wrap as [ApiClient.FilePart] for multipart upload.
 * Field name is "images" (multiple parts); images that fail to compress are skipped.
 */
internal fun compressPickedImages(pickedUris: List<Uri>, context: Context): List<ApiClient.FilePart> =
    pickedUris.mapIndexedNotNull { i, uri ->
        compressUriToJpeg(context, uri)?.let {
            // The index comes from the picked list, so skipped images leave gaps, e.g.
            // market_0.jpg then market_2.jpg.
            ApiClient.FilePart("images", "market_$i.jpg", "image/jpeg", it)
        }
    }
