/*
 * Reads all bytes behind a content URI as UTF-8 text, returning null when the stream can't be
 * opened or reading throws.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri

private fun readIcsText(context: Context, uri: Uri): String? {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            String(input.readBytes(), Charsets.UTF_8)
        }
    }.getOrNull()
}
