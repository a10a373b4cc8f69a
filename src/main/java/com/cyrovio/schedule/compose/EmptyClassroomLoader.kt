/*
 * Loads campus and building options for the empty-classroom search into the given Compose states.
 * Campuses come from the API and are narrowed by filterAhutCampuses. The first campus is selected,
 * and its buildings are fetched and ordered by ClassroomLogic. If the filtered list is empty or
 * the campus call fails, fallbackCampuses is used instead, and campusError holds a user-facing
 * message.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

internal suspend fun loadEmptyClassroomOptions(
    jw: JwApi,
    fallbackCampuses: List<JwApi.CascadeOption>,
    campusError: MutableState<String>,
    campuses: MutableState<List<JwApi.CascadeOption>>,
    campus: MutableState<JwApi.CascadeOption?>,
    buildings: MutableState<List<JwApi.CascadeOption>>,
    building: MutableState<JwApi.CascadeOption?>,
) {
    // Clears any earlier message before loading.
    campusError.value = ""
    try {
        val allCampuses = jw.getCampuses()
        // An empty filtered list is reported as an expired login, not thrown.
        val loaded = filterAhutCampuses(allCampuses).ifEmpty {
            campusError.value = "教务登录已失效，请重新登录后再查询。"
            fallbackCampuses
        }
        campuses.value = loaded
        campus.value = loaded.firstOrNull()
        // Resets the building list and selection before fetching, so the previous campus's
        // buildings do not linger.
        buildings.value = emptyList()
        building.value = null
        // With no campuses there is nothing to fetch buildings for.
        val selectedCampus = loaded.firstOrNull() ?: return
        // A failed building fetch becomes an empty list, which leads to the retry message rather
        // than the campus fallback.
        val list = try {
            ClassroomLogic.filterAndOrderBuildings(selectedCampus.dmmc, jw.getBuildings(selectedCampus.dm))
        } catch (e: Exception) {
            emptyList()
        }
        buildings.value = list
        if (list.isEmpty()) {
            campusError.value = "「${selectedCampus.dmmc}」下没有获取到教学楼，可点「重试加载」。"
        }
    } catch (error: Exception) {
        campuses.value = fallbackCampuses
        campus.value = fallbackCampuses.first()
        buildings.value = emptyList()
        building.value = null
        // Uses the exception's message, or the generic unknown-error text when it has none.
        val message = (error as? ApiException)?.message ?: error.message ?: "未知错误"
        campusError.value = "加载校区失败：${message}，已使用默认校区。"
    }
}
