/*
 * A labelled metric value as text; unit and caption optional, tone defaults to Neutral.
 */
package com.cyrovio.schedule.compose.study

data class StudyMetric(
	val label: String,
	val value: String,
	val unit: String? = null,
	val caption: String? = null,
	val tone: StudyTone = StudyTone.Neutral,
)
