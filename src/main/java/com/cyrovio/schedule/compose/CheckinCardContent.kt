/*
 * Renders the check-in card body: a round avatar you can tap to change, the name and binding line,
 * a points summary with a button to the check-in route, and a cache freshness row with a refresh
 * action. The composable only reads the state holders it is given. On refresh it passes those same
 * holders, with the cache, scope, API and view model, on to reload, so anything reload writes into
 * them recomposes this card. Picking a new avatar goes through the supplied launcher.
 */
package com.cyrovio.schedule.compose

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.CacheFreshnessRow
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope

/**
 * Takes MutableState holders rather than plain values so a refresh can write into them;
 * isLoadingState is never read here and is only forwarded to reload.
 */
@Composable
internal fun ColumnScope.CheckinCardContent(
    profileState: MutableState<PointsApi.Summary?>,
    avatarPath: String,
    name: String,
    bindingText: String,
    initial: String,
    isLoadingState: MutableState<Boolean>,
    isCacheStaleState: MutableState<Boolean>,
    cacheTimestampState: MutableState<Long>,
    cache: TimedCache,
    scope: CoroutineScope,
    api: PointsApi,
    model: AppViewModel,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>
) {
    // Avatar + name (centered)
    val bmp = remember(avatarPath) {
        // Decoding runs again only when avatarPath changes, not on every recomposition. An empty
        // path, or a file BitmapFactory cannot decode, yields null, and the initial letter is
        // shown instead.
        if (avatarPath.isNotEmpty()) BitmapFactory.decodeFile(avatarPath) else null
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(50))
                .background(palAccent.copy(alpha = 0.12f))
                .clickable { launcher.launch("image/*") }
        ) {
            if (bmp != null) {
                // Crop fills the circle without distortion, trimming the longer side of a
                // non-square photo.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "头像",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(50))
                )
            } else {
                AhutText(initial, palAccent, size = 28, fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.height(10.dp))
        // An empty name or empty binding text falls back to fixed placeholder text, so these lines
        // never render blank.
        AhutText(name.ifEmpty { "同学" }, palTextPrimary, size = 18, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(2.dp))
        AhutText(bindingText.ifEmpty { "未绑定" }, palTextHelper, size = 12)
        Spacer(Modifier.height(4.dp))
        AhutText("点击头像可更换", palTextHelper, size = 11)
        Spacer(Modifier.height(12.dp))

        // Points summary row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palAccent.copy(alpha = 0.10f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the remaining width, which pushes the button to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                AhutText("积分", palTextHelper, size = 11)
                Spacer(Modifier.height(2.dp))
                // Until a summary exists, the balance shows a dash and the streak shows 0.
                // checkedInToday is compared with true, so null counts as not checked in.
                AhutText(profileState.value?.balance?.toString() ?: "—", palAccent, size = 26, fontWeight = FontWeight.ExtraBold)
                AhutText("连续签到 ${profileState.value?.streakDays ?: 0} 天 · ${if (profileState.value?.checkedInToday == true) "今日已签到" else "今日未签到"}", palTextHelper, size = 11)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Only navigates to the "checkin" route; no check-in happens on this card.
                AhutButton(text = "去签到", onClick = { model.navigate("checkin") }, variant = AhutButtonVariant.Secondary, autoSize = true)
            }
        }

        // Cache freshness row
        val doRefresh = { invalidatePointsCache(cache); reload(scope, isCacheStaleState, cache, model, api, profileState, cacheTimestampState, isLoadingState, true) }
        // A refresh first calls invalidatePointsCache on the cache, then reload with true as its
        // last argument. The row shows the timestamp and staleness as they are currently held.
        CacheFreshnessRow(cacheTimestampState.value, isCacheStaleState.value, onRefresh = doRefresh)
    }
}
