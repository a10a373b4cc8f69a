/*
 * Handles a tap on an announcement row. It selects the row, clears the old text and shows loading,
 * then loads the detail in a coroutine and publishes it only if that row is still selected.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.cyrovio.schedule.core.data.JwApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点击教务通知公告行 → 加载公告详情（进入详情页前的回调）。*/
internal class JwAnnouncementDetailClick(
    private val a: JwApi.JwAnnouncementItem,
    private val scope: CoroutineScope,
    private val detailItem: MutableState<JwApi.JwAnnouncementItem?>,
    private val detail: MutableState<String>,
    private val detailLoading: MutableState<Boolean>,
    private val jw: JwApi,
) : () -> Unit {
    override operator fun invoke() {
        detailItem.value = a
        detail.value = ""
        detailLoading.value = true
        scope.launch {
            val loaded = mutableStateOf("")
            val loading = mutableStateOf(true)
            JwAnnouncementDetailLoader(jw, a, loaded, loading)()
            // Identity check: if another row was tapped before this load finished, detailItem now
            // holds that row, so this late result is dropped instead of overwriting the newer
            // detail.
            if (detailItem.value === a) {
                detail.value = loaded.value
                detailLoading.value = loading.value
            }
        }
    }
}
