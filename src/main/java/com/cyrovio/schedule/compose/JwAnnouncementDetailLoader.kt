/*
 * Fetches one announcement's detail text by id into detail, turning any exception into a failure
 * message, then clears detailLoading.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

/** 拉取公告详情写入 detail，失败时写入错误信息，结束后清除加载状态。*/
internal class JwAnnouncementDetailLoader(
    private val jw: JwApi,
    private val a: JwApi.JwAnnouncementItem,
    private val detail: MutableState<String>,
    private val detailLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        detail.value =
            try {
                jw.fetchJwAnnouncementDetail(a.id)
            } catch (e: Exception) {
                "加载失败：${(e as? ApiException)?.message ?: e.message}"
            }
        // This runs after both success and failure, because the catch yields a value instead of
        // rethrowing.
        detailLoading.value = false
    }
}
