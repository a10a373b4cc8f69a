/*
 * Worked values: COURSES is 12 h = 43,200,000 ms; PENDING is 1 min = 60,000 ms.
 */
package com.cyrovio.schedule.core.network

/** 各数据域缓存 TTL（毫秒）。 */
object XxtCacheTtl {
    const val WORKS = 30L * 60L * 1000L
    const val COURSES = 12L * 60L * 60L * 1000L
    const val EXAMS = 60L * 60L * 1000L
    const val NOTICES = 30L * 60L * 1000L
    const val PENDING = 60L * 1000L
}
