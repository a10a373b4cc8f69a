/*
 * Ranks visibility levels by a required relation strength; allows compares a relation's strength
 * against it, so higher thresholds admit fewer people.
 */
package com.cyrovio.schedule.core.data.social

/** 我的空闲 对外可见范围:隐私边界(按同班级 / 同课同学 关系分层)。 */
enum class SocialVisibility(val label: String, val requiredStrength: Int) {
    PRIVATE("仅自己", 4),
    CLASSMATES("同班同学", 2),
    COURSE_MATES("同课同学", 1),
    PUBLIC("所有人", 0);

    /** 该可见范围下,关系 relation 的人是否能看到我的空闲。 */
    fun allows(relation: ClassmateRelation): Boolean = relation.strength >= requiredStrength
}
