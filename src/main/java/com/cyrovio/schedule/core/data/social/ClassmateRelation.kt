/*
 * Ranks relations to another user, from SELF at strength 4 down to STRANGER at 0, each with a
 * display label.
 */
package com.cyrovio.schedule.core.data.social

enum class ClassmateRelation(val label: String, val strength: Int) {
    SELF("我", 4),
    MUTUAL("互关同学", 3),
    SAME_CLASS("同班同学", 2),
    SAME_COURSE("同课同学", 1),
    STRANGER("校友", 0);

    /**
     * True for every relation except STRANGER, which is the only one with strength 0.
     */
    val isKnown: Boolean
        get() = this != STRANGER
}
