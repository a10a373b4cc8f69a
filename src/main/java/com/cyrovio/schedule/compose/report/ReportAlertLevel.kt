/*
 * Lists four alert levels, declared in order INFO, SUCCESS, WARNING, CRITICAL.
 */
package com.cyrovio.schedule.compose.report

enum class ReportAlertLevel { INFO, SUCCESS, WARNING, CRITICAL }
