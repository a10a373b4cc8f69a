/*
 * Maps a list index to the key computed for that course, adapting a per-item key function to index
 * lookup.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi
import kotlin.jvm.functions.Function1

private class TeacherScheduleKeyLambda(
    private val key: (JwApi.ImportedCourse) -> Any,
    private val items: List<JwApi.ImportedCourse>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
