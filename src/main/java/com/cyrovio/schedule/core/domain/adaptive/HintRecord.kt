package com.cyrovio.schedule.core.domain.adaptive

/**
 * 自适应提示的本地记录——跟踪一次提示已经展示了几次，何时展示过，是否被永久忽略。
 *
 * - 展示前：看 [shownCount] 是否小于阈值。
 * - 展示后：[shownCount] + 1，[lastShownAtMillis] 写入当前时间。
 * - 永久忽略：[dismissed] = true。
 */
data class HintRecord(
    val shownCount: Int = 0,
    val lastShownAtMillis: Long = 0L,
    val dismissed: Boolean = false,
) {
    /** 当前已展示次数是否达到阈值（ `maxShows` ）。达到上限就不再展示。 */
    fun exhausted(maxShows: Int = 2): Boolean = shownCount >= maxShows
}
