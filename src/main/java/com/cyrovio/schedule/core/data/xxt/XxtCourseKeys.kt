/*
 * Lists the accepted key aliases for each course field, in the order they are handed to XxtField
 * lookups.
 */
package com.cyrovio.schedule.core.data.xxt

internal object XxtCourseKeys {
    val IMAGE_URL = listOf("imageUrl", "imageurl", "coverUrl", "cover", "image")
    val ID = listOf("courseId", "id", "cid")
    val NAME = listOf("name", "courseName", "title")
    val TEACHER = listOf("teacherName", "teacher", "createrName", "creatorName")
    val CLASS = listOf("className", "clazzName", "class", "classId")
    val TERM = listOf("term", "semester", "termName")
    val ALL = ID + NAME + TEACHER + CLASS + TERM + IMAGE_URL
    /**
     * Lowercased union of every alias, passed to XxtField as the set of known keys when raw
     * entries are read or written.
     */
    val ALL_LOWER: Set<String> = ALL.mapTo(HashSet()) { it.lowercase() }
}
