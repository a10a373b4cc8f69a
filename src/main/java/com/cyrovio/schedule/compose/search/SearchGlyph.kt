/*
 * Icon kinds the search screen draws, from actions to result types.
 */
package com.cyrovio.schedule.compose.search

enum class SearchGlyph {
    Search, SearchOff, Close, Back, Chevron, Course, Event, Exam, Room, Clock, Spark, Filter, Warning,
}
