/*
 * Looks up the fitness result at an index and returns its content type from the given function.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.FitnessResult

private class SportFitnessItemType(
    private val contentType: (FitnessResult) -> Any?,
    private val items: List<FitnessResult>
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
