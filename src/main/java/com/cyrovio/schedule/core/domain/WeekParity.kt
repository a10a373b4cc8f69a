package com.cyrovio.schedule.core.domain

/**
 * Parity of a course's week pattern.
 */
enum class WeekParity { ALL, ODD, EVEN }
