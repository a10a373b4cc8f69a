/*
 * Three app phases, declared in order STARTING, LOGIN, READY, without data.
 */
package com.cyrovio.schedule.compose

enum class AppPhase { STARTING, LOGIN, READY }
