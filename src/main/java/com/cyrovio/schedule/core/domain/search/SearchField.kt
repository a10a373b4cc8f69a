/*
 * Names the searchable fields, each with a display label and a scoring weight.
 */
package com.cyrovio.schedule.core.domain.search

enum class SearchField(
    val label: String,
    val weight: Double
) {
    NAME("名称", 10.0),
    TEACHER("教师", 6.0),
    ROOM("教室", 4.0),
    NOTE("备注", 2.0)
}
