/*
 * States of a report screen: loading, ready, empty or failed.
 */
package com.cyrovio.schedule.compose.report

enum class ReportScreenState { LOADING, READY, EMPTY, ERROR }
