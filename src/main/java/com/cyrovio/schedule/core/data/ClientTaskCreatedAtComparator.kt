/*
 * Orders client tasks by comparing createdAt as text, so a missing timestamp becomes an empty
 * string and sorts first.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.AppApi

class ClientTaskCreatedAtComparator : Comparator<AppApi.ClientTask> {
    override fun compare(
        o1: AppApi.ClientTask,
        o2: AppApi.ClientTask
    ): Int {
        val left = o1.createdAt.orEmpty()
        val right = o2.createdAt.orEmpty()
        return compareValues(left, right)
    }
}
