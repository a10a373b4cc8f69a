/*
 * Reloads buildings for the currently selected campus into shared Compose state, filtered and
 * ordered by ClassroomLogic; any exception goes to showLoadFailure with relogin and error.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi

internal class ClassroomBuildingLoader(private val jw: JwApi, private val campus: MutableState<JwApi.CascadeOption?>, private val buildings: MutableState<List<JwApi.CascadeOption>>, private val relogin: () -> Unit, private val error: MutableState<String>) {
    suspend operator fun invoke() {
        try {
            // With no campus selected, it returns early and leaves buildings untouched.
            val currentCampus = campus.value ?: return
            val byCampus = jw.getBuildings(currentCampus.dm)
            buildings.value = ClassroomLogic.filterAndOrderBuildings(currentCampus.dmmc, byCampus)
        } catch (e: Exception) {
            relogin.showLoadFailure(error, e)
        }
    }
}
