/*
 * Turns a per-activity content-type function into an index lookup that reads the activity at that
 * list position.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.CampusActivity

private class ActivityContentType(
    private val contentType: (CampusActivity) -> Any?,
    private val items: List<CampusActivity>,
) : (index: Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
