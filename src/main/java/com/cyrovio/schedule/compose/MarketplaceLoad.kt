package com.cyrovio.schedule.compose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.cyrovio.schedule.core.network.MarketplaceApi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Image decoding/encoding and the post loader behind the marketplace screen.

/** Decodes [bytes] scaled down so the longer side is at most [maxSide] pixels; null if not an image. */
internal fun decodeSampledBytes(bytes: ByteArray, maxSide: Int): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    return bmp?.asImageBitmap()
}

/** Reads a picked image and re-encodes it as JPEG (longer side at most 1600 px); null when unreadable. */
internal fun compressUriToJpeg(context: Context, uri: Uri): ByteArray? = runCatching {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return bytes
    ByteArrayOutputStream().use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 85, out); out.toByteArray() }
}.getOrNull()

/** Loads one post into the detail states; a failure leaves the old post and sets [error]. */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: MarketplaceApi,
    postId: String,
    postState: MutableState<MarketplaceApi.MarketplacePost?>,
    revealedContact: MutableState<String?>,
    wantCount: MutableIntState,
    favoritedByMe: MutableState<Boolean>,
    favoriteCount: MutableIntState,
    error: MutableState<String?>,
) {
    loading.value = true
    scope.launch {
        val r = api.getPostDetail(postId)
        val p = r.post
        if (r.success && p != null) {
            postState.value = p
            if (p.contact.isNotBlank()) revealedContact.value = p.contact
            wantCount.intValue = p.wantCount
            favoritedByMe.value = p.favoritedByMe
            favoriteCount.intValue = p.favoriteCount
            error.value = null
        } else {
            error.value = r.message.ifBlank { "加载帖子失败" }
        }
        loading.value = false
    }
}
