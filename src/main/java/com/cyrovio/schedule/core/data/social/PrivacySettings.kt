/*
 * Holds per-field visibility choices plus switches for search, anonymity, active status and study
 * invites. Reads go through visibilityOf, which checks the stored map first and then the companion
 * defaults. Writes go through withField, which returns a new copy and leaves this instance
 * unchanged.
 */
package com.cyrovio.schedule.core.data.social

/**
 * 隐私设置：控制哪些个人信息可被查看、是否可被搜索。
 */
data class PrivacySettings(
    // 用户未设置过的字段，由 fallback map 决定默认可见范围
    val fieldVisibility: Map<ShareField, SocialVisibility> = DEFAULT_VISIBILITY,
    // 是否允许在搜索结果中被找到
    val allowSearch: Boolean = true,
    // 是否默认匿名，默认关闭
    val anonymousByDefault: Boolean = false,
    // 是否显示活跃状态
    val showActiveStatus: Boolean = true,
    // 是否允许接收学习邀请
    val allowStudyInvites: Boolean = true
) {
    /**
     * getValue throws NoSuchElementException when a ShareField is missing from both maps, so any
     * new field needs a DEFAULT_VISIBILITY entry.
     */
    fun visibilityOf(field: ShareField): SocialVisibility = fieldVisibility[field] ?: DEFAULT_VISIBILITY.getValue(field)

    /**
     * Map plus a pair replaces an existing key, so setting STUDENT_ID twice keeps only the last
     * visibility.
     */
    fun withField(field: ShareField, visibility: SocialVisibility): PrivacySettings =
        copy(fieldVisibility = fieldVisibility + (field to visibility))

    companion object {
        val DEFAULT_VISIBILITY: Map<ShareField, SocialVisibility> = mapOf(
            ShareField.REAL_NAME to SocialVisibility.CLASSMATES,
            ShareField.STUDENT_ID to SocialVisibility.PRIVATE,
            ShareField.CLASS_NAME to SocialVisibility.COURSE_MATES,
            ShareField.COURSE_LIST to SocialVisibility.COURSE_MATES,
            ShareField.CONTACT to SocialVisibility.CLASSMATES,
            ShareField.SCHEDULE to SocialVisibility.COURSE_MATES,
            ShareField.BIO to SocialVisibility.PUBLIC
        )
    }
}
