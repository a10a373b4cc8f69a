/*
 * Keeps up to 48 loaded images in memory, keyed by URL, and drops the least recently used one when
 * full.
 */
package com.cyrovio.schedule.compose

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/** 进程内图片缓存（最多 48 条），按 URL 复用已加载的图。 */
private object MarketImageCache {
    /**
     * sizeOf is not overridden, so the limit of 48 counts images, not bytes.
     */
    private val cache = object : LruCache<String, ImageBitmap>(48) {}
    fun get(url: String): ImageBitmap? = cache.get(url)
    fun put(url: String, bmp: ImageBitmap) { cache.put(url, bmp) }
}
