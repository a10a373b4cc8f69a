/*
 * Looks up the venue at an index and returns its content type from the given function.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.SportVenue

private class SportVenueItemType(
    private val contentType: (SportVenue) -> Any?,
    private val items: List<SportVenue>
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
