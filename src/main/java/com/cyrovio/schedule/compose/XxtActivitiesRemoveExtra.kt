/*
 * Removes the extra course with the given id for the current student, with an empty id sent as
 * null, and then reloads the extra-course list.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.ApiClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun xxtActivitiesRemoveExtra(
        client: ApiClient,
        base: String,
        id: String,
        currentStudentId: MutableState<String>,
        scope: CoroutineScope,
        extraCourses: MutableState<List<XxtExtraCourse>>,
) {
        val sid = currentStudentId.value.ifEmpty { null }
        // The result is not checked, so the list is reloaded even when removal fails.
        removeExtraCourse(client, base, id, sid)
        fetchXxtExtra(scope, currentStudentId, extraCourses, client, base)
}
