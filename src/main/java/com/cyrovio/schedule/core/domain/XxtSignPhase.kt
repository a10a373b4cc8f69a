/*
 * Turns a server phase and start, end and current times into one of three label constants.
 */
package com.cyrovio.schedule.core.domain

object XxtSignPhase {
    const val PENDING = "进行中"
    const val ENDED = "已结束"
    const val NOT_STARTED = "未开始"

    fun resolve(
        serverPhase: String,
        startAt: Long,
        endAt: Long,
        now: Long,
    ): String {
        return when {
            serverPhase == "ended" -> ENDED
            // Times of zero or less count as unset; a set time outranks every server phase except
            // ended.
            startAt > 0L && now < startAt -> NOT_STARTED
            endAt > 0L && now > endAt -> ENDED
            serverPhase == "notStarted" -> NOT_STARTED
            serverPhase == "pending" -> PENDING
            else -> PENDING
        }
    }
}
