/*
 * Holds a chip's key and label, plus a count that may be null.
 */
package com.cyrovio.schedule.compose.study

data class StudyChip(
	val key: String,
	val label: String,
	val count: Int? = null,
)
