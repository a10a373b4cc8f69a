package com.cyrovio.schedule.core.data.social

/** 组队内的角色 —— 发起人 / 成员 / 候补。 */
enum class TeamRole(val label: String) {
    HOST("发起人"),
    /**
     * A TeamMember gets this role when none is given.
     */
    MEMBER("成员"),
    WAITLIST("候补"),
}
