/*
 * Maps every club to null, so no club gets its own content type.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.Club

object CampusClubItemContentType : Function1<Club, Any?> {
    override fun invoke(p1: Club): Any? {
        return null  // 始终返回 null
    }
}
