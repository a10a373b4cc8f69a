/*
 * Private two-value enum, START or END, visible only in this file.
 */
package com.cyrovio.schedule.compose

private enum class EventDateTarget { START, END }
