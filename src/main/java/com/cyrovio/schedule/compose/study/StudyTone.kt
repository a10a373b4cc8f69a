/*
 * Tone values; StudyMetric carries one, Neutral by default.
 */
package com.cyrovio.schedule.compose.study

enum class StudyTone { Neutral, Primary, Success, Warning, Error, Info }
