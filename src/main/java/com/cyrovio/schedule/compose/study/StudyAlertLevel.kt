/*
 * Severity levels for study alerts, declared from Error down to Info.
 */
package com.cyrovio.schedule.compose.study

enum class StudyAlertLevel { Error, Warning, Success, Info }
