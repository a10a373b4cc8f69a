/*
 * Holds immutable classmate counts: overall, per relation, visibility, contact and anonymous
 * profiles, and the number of courses.
 */
package com.cyrovio.schedule.core.data.social

data class ClassmateStats(
    val total: Int,
    val sameClass: Int,
    val sameCourse: Int,
    val mutual: Int,
    val discoverable: Int,
    val withContact: Int,
    val anonymousProfiles: Int,
    val courses: Int
)
