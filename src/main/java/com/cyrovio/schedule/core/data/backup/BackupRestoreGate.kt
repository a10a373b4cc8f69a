/*
 * Decides which backup keys may be restored. classify lowercases a key and runs ordered checks,
 * with every denial tried before any allowance, and returns a Decision with a display label. plan
 * runs each backup entry through classify, keeps allowed or user-confirmed entries, and records
 * the rest with their labels. A key that matches no rule is rejected as unknown, so new keys are
 * blocked by default.
 */
package com.cyrovio.schedule.core.data.backup

import java.util.Locale

object BackupRestoreGate {

    /**
     * Exact-match denials labelled as credentials. "campus_server_endpoints" is caught earlier by
     * classify under its own label.
     */
    private val DENIED_KEYS = setOf(
        "campus_server_endpoints",
        "campus_user",
        "campus_proxy_signers",
        "xxt_autosign_lock_pwd",
        "xxt_accounts",
        "server_device_token",
        "dorm_sign_session_token",
        "campus_token",
    )

    /**
     * "campus_webdav_" is caught earlier and labelled as connection info, so only "secure:" and
     * "jw_" get the credential label here.
     */
    private val DENIED_PREFIXES: List<String> = listOf(
        "campus_webdav_",
        "secure:",
        "jw_",
    )

    /** key 内出现以下片段即拒绝。 */
    private val DENIED_FRAGMENTS: List<String> = listOf(
        "token",
        "password",
        "passwd",
        "passcode",
        "pwd",
        "secret",
        "cookie",
        "session",
        "credential",
        "bearer",
        "jwt",
        "auth",
    )

    /**
     * Only consulted after all deny checks pass, so listing a key here cannot override a denial.
     */
    private val ALLOWED_KEYS: Set<String> = setOf(
        "campus_courses",
        "campus_schedule_meta",
        "campus_schedule_folders",
        "campus_custom_events",
        "campus_exams",
        "campus_holidays",
        "campus_time_slots",
        "campus_time_mode",
        "campus_time_mode_custom",
        "campus_summer_start",
        "campus_winter_start",
        "campus_semester_start",
        "campus_semester_start_map",
        "campus_total_weeks_map",
        "campus_last_known_term",
        "campus_selected_term",
        "campus_current_term",
        "campus_total_weeks",
        "campus_home_display_mode",
        "campus_theme_mode",
        "campus_app_style",
        "campus_theme_icon_enabled",
        "campus_refresh_rate_mode",
        "campus_dock_tabs",
        "campus_dual_pane",
        "campus_weekend_display",
        "campus_privacy_hide_name",
        "campus_haptic_feedback",
        "campus_show_sun_info",
        "campus_remind_enabled",
        "campus_remind_ahead_minutes",
        "campus_remind_show_tomorrow",
        "campus_remind_last_key",
        "campus_course_quiet_enabled",
        "campus_course_quiet_advance",
        "campus_course_quiet_delay",
        "campus_live_activity_enabled",
        "campus_widget_link_course",
        "campus_widget_refresh_enabled",
        "campus_widget_refresh_minutes",
        "campus_widget_show_teacher",
        "campus_widget_show_location",
        "campus_widget_opacity",
        "campus_widget_course_rotate_seconds",
        "campus_bg_enabled",
        "campus_bg_image",
        "campus_bg_blur",
        "campus_bg_opacity",
        "campus_bg_radius",
        "campus_background",
        "monet_enabled",
        "monet_colors",
        "campus_user_avatar",
        "campus_avatar_path",
        "campus_app_messages",
        "campus_notification_history",
        "campus_sign_logs",
        "campus_school_profile_id",
        "campus_school_schema",
        "campus_school_custom_profiles",
        "campus_school_applied_scheme",
        "campus_auto_sync_last",
        "campus_prefetch_state",
        "campus_schedule_fetch_state",
        "campus_exam_cache",
        "campus_grade_cache",
        "campus_class_reminder",
        "campus_live_reminder",
        "campus_cloud_auto_sign",
    )

    /**
     * Matched with startsWith on the lowercased key. For example, "campus_semester" admits
     * "campus_semester_start_map", and "campus_time_" already covers "campus_time_slots:".
     */
    private val ALLOWED_PREFIXES: List<String> = listOf(
        "campus_time_slots:",
        "campus_schedule_courses_",
        "campus_time_",
        "campus_semester",
        "campus_remind_",
        "campus_course_quiet_",
        "campus_live_activity_",
        "campus_daily_cache_",
        "campus_widget_",
        "campus_glass_",
        "campus_dock_",
        "campus_bg",
        "campus_background",
        "monet_",
        "xxt_cache_",
    )

    /**
     * These labels are user-facing strings carried in Decision and Rejected.
     */
    const val LABEL_ENDPOINT = "后端地址"
    const val LABEL_CONNECTION = "连接信息"
    const val LABEL_CREDENTIAL = "凭据"
    const val LABEL_USER_DATA = "用户数据"
    const val LABEL_UNKNOWN = "不在允许清单"

    /**
     * A Decision with allowed set to true always carries LABEL_USER_DATA. Every denied Decision
     * carries one of the other four labels.
     */
    data class Decision(
        val allowed: Boolean,
        val label: String,
    )

    /**
     * The first matching check wins, so the order of these checks decides both the verdict and the
     * label.
     */
    fun classify(key: String): Decision {
        /**
         * Locale.ROOT gives locale-independent lowercasing, so "Campus_Token" is matched the same
         * as "campus_token".
         */
        val k = key.lowercase(Locale.ROOT)
        /**
         * Checked before DENIED_KEYS so this key gets the endpoint label instead of the credential
         * label.
         */
        if (k == "campus_server_endpoints") {
            return Decision(false, LABEL_ENDPOINT)
        }
        if (k.startsWith("campus_webdav_")) {
            return Decision(false, LABEL_CONNECTION)
        }
        if (k in DENIED_KEYS) {
            return Decision(false, LABEL_CREDENTIAL)
        }
        if (DENIED_PREFIXES.any { k.startsWith(it) }) {
            return Decision(false, LABEL_CREDENTIAL)
        }
        /**
         * Substring match that runs before the allow lists. "xxt_cache_session" would pass the
         * "xxt_cache_" prefix but is denied here because it contains "session".
         */
        if (DENIED_FRAGMENTS.any { k.contains(it) }) {
            return Decision(false, LABEL_CREDENTIAL)
        }
        if (k in ALLOWED_KEYS) {
            return Decision(true, LABEL_USER_DATA)
        }
        if (ALLOWED_PREFIXES.any { k.startsWith(it) }) {
            return Decision(true, LABEL_USER_DATA)
        }
        /**
         * Default deny for keys that match neither the deny rules nor the allow rules.
         */
        return Decision(false, LABEL_UNKNOWN)
    }

    fun isAllowed(key: String): Boolean = classify(key).allowed

    data class Rejected(val key: String, val label: String)

    data class Plan(
        val accepted: Map<String, Any>,
        val rejected: List<Rejected>,
    ) {
        /**
         * Keys appear in the order their entries were processed by plan.
         */
        val rejectedKeys: List<String> get() = rejected.map { it.key }

        /** 被拒键的分类标签，去重。 */
        val rejectedLabels: List<String> get() = rejected.map { it.label }.distinct()
    }

    /**
     * 仅放行白名单键，丢弃并记录被拒键。
     * [confirmed] 中的被拒键同样放行。
     */
    fun plan(entries: Map<String, Any>, confirmed: Set<String> = emptySet()): Plan {
        // mutableMapOf keeps insertion order, so accepted follows the iteration order of entries.
        val accepted = mutableMapOf<String, Any>()
        val rejected = mutableListOf<Rejected>()
        for ((key, value) in entries) {
            val d = classify(key)
            // confirmed is checked against the original key, not the lowercased one, and overrides
            // any denial, including credential denials.
            if (d.allowed || key in confirmed) accepted[key] = value
            else rejected.add(Rejected(key, d.label))
        }
        return Plan(accepted, rejected)
    }
}
