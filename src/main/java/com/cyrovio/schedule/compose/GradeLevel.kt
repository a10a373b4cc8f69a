/*
 * Four result buckets: gradeLevel assigns them, and levelColor maps each bucket to a colour.
 */
package com.cyrovio.schedule.compose

internal enum class GradeLevel { Excellent, Pass, Fail, None }
