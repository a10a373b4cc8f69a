package com.cyrovio.schedule.compose

/** A course group together with the column it is placed in. */
data class PlacedGroup(val column: Int, val group: CourseGroup)
