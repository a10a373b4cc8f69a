/*
 * Names the four UI states the study code can be in.
 */
package com.cyrovio.schedule.compose.study

enum class StudyUiState { Loading, Error, Empty, Ready }
