/*
 * Builds ids prefixed by the document kind, which keeps ids of different kinds apart.
 */
package com.cyrovio.schedule.core.domain.search

object SearchIds {
    fun course(id: String): String = "course:$id"

    fun event(id: String): String = "event:$id"

    fun exam(courseCode: String, examTime: String, location: String): String {
        return "exam:$courseCode@$examTime@$location"
    }

    /**
     * Building "A" with name "101" gives "room:A/101".
     */
    fun room(building: String, name: String): String {
        return "room:$building/$name"
    }
}
