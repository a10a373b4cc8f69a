/*
 * Lists the kinds of migration step, each with a display label and whether it is destructive.
 */
package com.cyrovio.schedule.core.data.school

enum class MigrationAction(val label: String, val destructive: Boolean) {
    WRITE_PROFILE("写入学校档案", false),
    ADOPT_PROFILE_SLOTS("采用档案作息时间", false),
    KEEP_MANUAL_SLOTS("保留你手工填的作息", false),
    ADOPT_TERM_WEEKS("采用档案学期周数", false),
    ADOPT_WEEK_START("采用档案周起始日", false),
    /**
     * This is the only entry marked destructive.
     */
    CLEAR_PROFILE("清除学校档案", true),
    NONE("无需迁移", false),
}
