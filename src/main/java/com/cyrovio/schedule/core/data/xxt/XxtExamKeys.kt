/*
 * Lists the alternative names for each exam field in source maps. XxtExamItem uses them to read
 * fields and to separate known keys from raw extras.
 */
package com.cyrovio.schedule.core.data.xxt

/** 考试各字段可能使用的字段名 */
object XxtExamKeys {
    /**
     * Every list contains the exact key that XxtExamItem.toMap writes, so its output can be read
     * back.
     */
    val ID = listOf("taskrefId", "id", "examId", "taskId", "refId")
    val TITLE = listOf("examName", "title", "name", "examTitle")
    val COURSE = listOf("courseName", "course", "courseTitle")
    val START = listOf("startAtMillis", "startTime", "startAt", "examStartTime", "beginTime", "startDate", "start")
    val END = listOf("endAtMillis", "endTime", "endAt", "examEndTime", "finishTime", "endDate", "end")
    val DURATION = listOf("durationMinutes", "duration", "examDuration", "limitMinutes", "timeLimit", "limit")
    val STATUS = listOf("status", "state", "examStatus", "statusCode")
    val LOCATION = listOf("location", "place", "room", "examLocation", "address", "locationText")
    val ALL = ID + TITLE + COURSE + START + END + DURATION + STATUS + LOCATION
    /**
     * All names are lowercased into one set, used when splitting raw extras.
     */
    val ALL_LOWER: Set<String> = HashSet<String>().apply { for (k in ALL) add(k.lowercase()) }
}
