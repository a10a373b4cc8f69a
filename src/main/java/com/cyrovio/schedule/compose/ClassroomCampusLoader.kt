/*
 * Fetches campuses, keeps those passing filterAhutCampuses, selects the first, then loads that
 * campus's buildings into shared state; failures from either fetch go to showLoadFailure with
 * relogin and error.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi

internal class ClassroomCampusLoader(private val jw: JwApi, private val campuses: MutableState<List<JwApi.CascadeOption>>, private val campus: MutableState<JwApi.CascadeOption?>, private val buildings: MutableState<List<JwApi.CascadeOption>>, private val relogin: () -> Unit, private val error: MutableState<String>) {
    suspend operator fun invoke() {
        try {
            campuses.value = jw.getCampuses().filterAhutCampuses()
            val firstCampus = campuses.value.firstOrNull()
            // Campus is written even when null, so an empty campus list clears the selection but
            // leaves buildings as they were.
            campus.value = firstCampus
            if (firstCampus == null) return
            val campusBuildings = jw.getBuildings(firstCampus.dm)
            buildings.value = ClassroomLogic.filterAndOrderBuildings(firstCampus.dmmc, campusBuildings)
        } catch (e: Exception) {
            relogin.showLoadFailure(error, e)
        }
    }
}
