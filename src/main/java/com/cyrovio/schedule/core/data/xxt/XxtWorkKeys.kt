package com.cyrovio.schedule.core.data.xxt

/**
 * Known XXT homework task field names; candidate keys for each field, in lookup order.
 * XXT 作业任务的已知字段名，每个字段按顺序尝试候选键。
 */
internal object XxtWorkKeys {
    /**
     * The first key present wins. Every name toMap writes is listed in its field's list, so toJson
     * output parses back.
     */
    val ID = listOf("taskrefId", "id", "workId", "taskId", "jobId", "refId")
    val TITLE = listOf("workName", "title", "name", "taskName", "taskTitle")
    val COURSE = listOf("courseName", "course", "courseTitle")
    val TEACHER = listOf("teacherName", "teacher", "createrName", "creatorName")
    /**
     * Raw epoch millis come first, so a record's own saved form is read before source-specific
     * names.
     */
    val DEADLINE = listOf("deadlineAtMillis", "deadline", "endTime", "expireTime", "expireAt", "deadlineTime", "截止时间")
    val STATUS = listOf("status", "state", "workStatus", "finishStatus", "statusCode")
    val SCORE = listOf("score", "myScore", "grade", "resultScore")
    val SUBMIT = listOf("submitCount", "submitTimes", "submitNum", "attemptCount")
    val ATTACHMENTS = listOf("attachments", "files", "attachmentList", "fileList", "attach")

    /** Every key above — the basis for carrying unknown fields in [XxtWorkItem.raw]. 全部已知键，用于把未知字段入 raw。 */
    val ALL: List<String> = ID + TITLE + COURSE + TEACHER + DEADLINE + STATUS + SCORE + SUBMIT + ATTACHMENTS

    /** Lowercase [ALL] for case-insensitive unknown-key filtering. 用于忽略大小写过滤未知键。 */
    val ALL_LOWER: Set<String> = HashSet<String>().apply { for (key in ALL) add(key.lowercase()) }
}
