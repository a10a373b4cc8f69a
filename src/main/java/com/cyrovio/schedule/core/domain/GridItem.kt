/*
 * Holds one keyed entry spanning startSection to endSection, with optional clock times and its
 * Course.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.model.Course
import java.time.LocalTime

data class GridItem(
    val key: String,
    val startSection: Int,
    val endSection: Int,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val course: Course? = null,
)
