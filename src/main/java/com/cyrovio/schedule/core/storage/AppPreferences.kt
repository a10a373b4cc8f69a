package com.cyrovio.schedule.core.storage

import android.content.Context
import android.content.SharedPreferences
import com.cyrovio.schedule.core.model.User
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 最底层的本地持久化：一个 SharedPreferences 文件，键名沿用 `campus_*`（备份白名单
 * [com.cyrovio.schedule.core.data.backup.BackupRestoreGate] 按这些键名放行/拒绝）。
 *
 * 各 Store 通过 [getString]/[putString] 等通用读写自管键名；设置类字段以属性暴露。
 */
class AppPreferences(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---------- 通用读写 ----------

    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)

    /** 带非空默认值的读取：键不存在时返回 [default]。 */
    @JvmName("getStringOrDefault")
    fun getString(key: String, default: String): String = sp.getString(key, default) ?: default

    fun putString(key: String, value: String) { sp.edit().putString(key, value).apply() }

    fun setString(key: String, value: String) = putString(key, value)

    fun getBoolean(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) { sp.edit().putBoolean(key, value).apply() }

    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)

    fun putInt(key: String, value: Int) { sp.edit().putInt(key, value).apply() }

    fun remove(key: String) { sp.edit().remove(key).apply() }

    fun allKeys(): Set<String> = sp.all.keys.toSet()

    /** 不论旧版本以何种类型写入，都按文本读出；不存在返回 null。 */
    fun getStringLenient(key: String): String? = sp.all[key]?.toString()

    /** 不论以 Int、Long 还是文本写入，都按整数读出；无法解析时返回 [default]。 */
    fun getIntLenient(key: String, default: Int): Int = when (val v = sp.all[key]) {
        is Int -> v
        is Long -> v.toInt()
        is Float -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: default
        else -> default
    }

    /** 全部键值（备份用）。 */
    fun exportAll(): Map<String, Any?> = LinkedHashMap(sp.all)

    /** 按值类型写回备份条目；null 删除该键。 */
    fun restoreEntries(entries: Map<String, Any?>) {
        val e = sp.edit()
        for ((k, v) in entries) {
            when (v) {
                null -> e.remove(k)
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is Float -> e.putFloat(k, v)
                is Double -> e.putFloat(k, v.toFloat())
                is Set<*> -> e.putStringSet(k, v.map { it.toString() }.toSet())
                else -> e.putString(k, v.toString())
            }
        }
        e.apply()
    }

    private fun getFloat(key: String, default: Float): Float = when (val v = sp.all[key]) {
        is Float -> v
        is Number -> v.toFloat()
        is String -> v.toFloatOrNull() ?: default
        else -> default
    }

    private fun putFloat(key: String, value: Float) { sp.edit().putFloat(key, value).apply() }

    private fun getLong(key: String, default: Long): Long = when (val v = sp.all[key]) {
        is Long -> v
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: default
        else -> default
    }

    // ---------- 账号 ----------

    /** 已登录用户（学号 + 密码 + 姓名）；未登录为 null。 */
    val user: User? get() = getUser()

    @JvmName("readUser")
    fun getUser(): User? {
        val raw = getString(KEY_USER) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val sid = o.optString("studentId")
            if (sid.isEmpty()) null
            else User(
                studentId = sid,
                password = o.optString("password"),
                realName = o.optString("realName").ifEmpty { null },
                kqPassword = o.optString("kqPassword").ifEmpty { null },
            )
        }.getOrNull()
    }

    fun saveUser(user: User) {
        val o = JSONObject()
            .put("studentId", user.studentId)
            .put("password", user.password)
        user.realName?.let { o.put("realName", it) }
        user.kqPassword?.let { o.put("kqPassword", it) }
        putString(KEY_USER, o.toString())
    }

    fun clearUser() = remove(KEY_USER)

    // ---------- 服务端凭证 ----------

    /** 服务器登记本机后下发的设备令牌（X-Device-Token）。 */
    var deviceToken: String?
        get() = getString(KEY_DEVICE_TOKEN)?.takeIf { it.isNotEmpty() }
        set(value) { if (value.isNullOrEmpty()) remove(KEY_DEVICE_TOKEN) else putString(KEY_DEVICE_TOKEN, value) }

    @JvmName("readDeviceToken")
    fun getDeviceToken(): String? = deviceToken

    /** 晚寝签到会话（x-dorm-sign-session）。 */
    var dormSignSessionToken: String?
        get() = getString(KEY_DORM_SIGN_SESSION)?.takeIf { it.isNotEmpty() }
        set(value) { if (value.isNullOrEmpty()) remove(KEY_DORM_SIGN_SESSION) else putString(KEY_DORM_SIGN_SESSION, value) }

    @JvmName("readDormSignSessionToken")
    fun getDormSignSessionToken(): String? = dormSignSessionToken

    /** 清除服务端下发的凭证（设备令牌、晚寝会话）。 */
    fun clearServerAuth() {
        sp.edit().remove(KEY_DEVICE_TOKEN).remove(KEY_DORM_SIGN_SESSION).apply()
    }

    /**
     * 反馈凭据（X-Feedback-Key）：每个「服务器 + 学号」一把随机钥匙，首次使用时生成并保存，
     * 之后同一服务器同一学号总是同一把，用来认领自己提交过的反馈。
     */
    fun feedbackKey(apiBase: String, studentId: String?): String {
        val scope = "${apiBase.trim().trimEnd('/')}\u0000${studentId.orEmpty().trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
        val key = KEY_FEEDBACK_PREFIX + digest.take(8).joinToString("") { "%02x".format(it) }
        getString(key)?.takeIf { it.isNotEmpty() }?.let { return it }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        putString(key, fresh)
        return fresh
    }

    /** ANDROID_ID 取不到时的兜底设备标识。 */
    var fallbackDeviceId: String?
        get() = getString(KEY_FALLBACK_DEVICE_ID)?.takeIf { it.isNotEmpty() }
        set(value) { if (value.isNullOrEmpty()) remove(KEY_FALLBACK_DEVICE_ID) else putString(KEY_FALLBACK_DEVICE_ID, value) }

    // ---------- 学习通本机账号 ----------

    /** 本机已登录学习通账号名单（JSON 数组，见 XxtLocalStore）。 */
    var xxtAccountsRaw: JSONArray?
        get() = getString(KEY_XXT_ACCOUNTS)?.let { runCatching { JSONArray(it) }.getOrNull() }
        set(value) { if (value == null) remove(KEY_XXT_ACCOUNTS) else putString(KEY_XXT_ACCOUNTS, value.toString()) }

    /** 当前学习通账号学号；空串表示没有。 */
    var xxtCurrentAccount: String
        get() = getString(KEY_XXT_CURRENT).orEmpty()
        set(value) = putString(KEY_XXT_CURRENT, value)

    @JvmName("selectXxtAccount")
    fun setXxtCurrentAccount(studentId: String) { xxtCurrentAccount = studentId }

    // ---------- 外观 ----------

    /** light / dark / system。 */
    var themeMode: String
        get() = getString(KEY_THEME_MODE)?.takeIf { it.isNotEmpty() } ?: "system"
        set(value) = putString(KEY_THEME_MODE, value)

    /** glass（液态玻璃）/ plain（纯色扁平）。 */
    var appStyle: String
        get() = getString(KEY_APP_STYLE)?.takeIf { it.isNotEmpty() } ?: "glass"
        set(value) = putString(KEY_APP_STYLE, value)

    /** 刷新率偏好：system / highest / eco（见 RefreshRateController）。 */
    var refreshRateMode: String
        get() = getString(KEY_REFRESH_RATE_MODE)?.takeIf { it.isNotEmpty() } ?: "system"
        set(value) = putString(KEY_REFRESH_RATE_MODE, value)

    /** 首页显示方式。 */
    var homeDisplayMode: String
        get() = getString(KEY_HOME_DISPLAY_MODE)?.takeIf { it.isNotEmpty() } ?: "today"
        set(value) = putString(KEY_HOME_DISPLAY_MODE, value)

    /** 双栏布局：auto / on / off。 */
    var dualPaneLayout: String
        get() = getString(KEY_DUAL_PANE)?.takeIf { it.isNotEmpty() } ?: "auto"
        set(value) = putString(KEY_DUAL_PANE, value)

    /** 底栏显示的 tab（路由 id，按顺序）；空表示默认全部。 */
    var dockTabs: List<String>
        get() = getString(KEY_DOCK_TABS).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        set(value) = putString(KEY_DOCK_TABS, value.joinToString(","))

    var glassOpacity: Float
        get() = getFloat(KEY_GLASS_OPACITY, 0.62f)
        set(value) = putFloat(KEY_GLASS_OPACITY, value.coerceIn(0f, 1f))

    var glassBorderAlpha: Float
        get() = getFloat(KEY_GLASS_BORDER_ALPHA, 0.35f)
        set(value) = putFloat(KEY_GLASS_BORDER_ALPHA, value.coerceIn(0f, 1f))

    /** 背景模糊半径（dp）。 */
    var glassBlur: Float
        get() = getFloat(KEY_GLASS_BLUR, 5f)
        set(value) = putFloat(KEY_GLASS_BLUR, value.coerceAtLeast(0f))

    var glassHighlightAlpha: Float
        get() = getFloat(KEY_GLASS_HIGHLIGHT_ALPHA, 0.08f)
        set(value) = putFloat(KEY_GLASS_HIGHLIGHT_ALPHA, value.coerceIn(0f, 1f))

    var glassInnerShadow: Boolean
        get() = getBoolean(KEY_GLASS_INNER_SHADOW, false)
        set(value) = putBoolean(KEY_GLASS_INNER_SHADOW, value)

    var glassInnerShadowAlpha: Float
        get() = getFloat(KEY_GLASS_INNER_SHADOW_ALPHA, 0.22f)
        set(value) = putFloat(KEY_GLASS_INNER_SHADOW_ALPHA, value.coerceIn(0f, 1f))

    var dockOpacity: Float
        get() = getFloat(KEY_DOCK_OPACITY, 0.62f)
        set(value) = putFloat(KEY_DOCK_OPACITY, value.coerceIn(0f, 1f))

    var dockBlur: Float
        get() = getFloat(KEY_DOCK_BLUR, 5f)
        set(value) = putFloat(KEY_DOCK_BLUR, value.coerceAtLeast(0f))

    // ---------- 小组件 ----------

    var widgetRefreshEnabled: Boolean
        get() = getBoolean(KEY_WIDGET_REFRESH_ENABLED, true)
        set(value) = putBoolean(KEY_WIDGET_REFRESH_ENABLED, value)

    /** 间隔刷新分钟数，15–360。 */
    var widgetRefreshMinutes: Int
        get() = getIntLenient(KEY_WIDGET_REFRESH_MINUTES, 30).coerceIn(15, 360)
        set(value) = putInt(KEY_WIDGET_REFRESH_MINUTES, value.coerceIn(15, 360))

    var widgetShowTeacher: Boolean
        get() = getBoolean(KEY_WIDGET_SHOW_TEACHER, true)
        set(value) = putBoolean(KEY_WIDGET_SHOW_TEACHER, value)

    var widgetShowLocation: Boolean
        get() = getBoolean(KEY_WIDGET_SHOW_LOCATION, true)
        set(value) = putBoolean(KEY_WIDGET_SHOW_LOCATION, value)

    /** 小组件背景不透明度，默认 90%。 */
    var widgetOpacity: Float
        get() = getFloat(KEY_WIDGET_OPACITY, 0.9f)
        set(value) = putFloat(KEY_WIDGET_OPACITY, value.coerceIn(0f, 1f))

    /** 课程轮播间隔秒，60–1800，默认 300。 */
    var widgetRotateSeconds: Int
        get() = getIntLenient(KEY_WIDGET_ROTATE_SECONDS, 300).coerceIn(60, 1800)
        set(value) = putInt(KEY_WIDGET_ROTATE_SECONDS, value.coerceIn(60, 1800))

    /** 下次排定的小组件刷新时刻（毫秒）；0 表示未排定。 */
    var widgetNextRefreshAt: Long
        get() = getLong(KEY_WIDGET_NEXT_REFRESH_AT, 0L)
        set(value) { sp.edit().putLong(KEY_WIDGET_NEXT_REFRESH_AT, value).apply() }

    // ---------- 提醒 / 实时活动 ----------

    var liveActivityEnabled: Boolean
        get() = getBoolean(KEY_LIVE_ACTIVITY_ENABLED, false)
        set(value) = putBoolean(KEY_LIVE_ACTIVITY_ENABLED, value)

    /** 上课自动静音。 */
    var quietEnabled: Boolean
        get() = getBoolean(KEY_QUIET_ENABLED, false)
        set(value) = putBoolean(KEY_QUIET_ENABLED, value)

    /** 课前提前静音分钟，0–30。 */
    var quietAdvanceMinutes: Int
        get() = getIntLenient(KEY_QUIET_ADVANCE, 5).coerceIn(0, 30)
        set(value) = putInt(KEY_QUIET_ADVANCE, value.coerceIn(0, 30))

    /** 下课延后恢复分钟，0–30。 */
    var quietDelayMinutes: Int
        get() = getIntLenient(KEY_QUIET_DELAY, 0).coerceIn(0, 30)
        set(value) = putInt(KEY_QUIET_DELAY, value.coerceIn(0, 30))

    // ---------- WebDAV 自动备份 ----------

    var webdavAutoEnabled: Boolean
        get() = getBoolean(KEY_WEBDAV_AUTO_ENABLED, false)
        set(value) = putBoolean(KEY_WEBDAV_AUTO_ENABLED, value)

    /** 自动备份间隔小时，6–168。 */
    var webdavAutoIntervalHours: Int
        get() = getIntLenient(KEY_WEBDAV_AUTO_INTERVAL, 24).coerceIn(6, 168)
        set(value) = putInt(KEY_WEBDAV_AUTO_INTERVAL, value.coerceIn(6, 168))

    companion object {
        const val PREFS_NAME = "campus_prefs"

        private const val KEY_USER = "campus_user"
        private const val KEY_DEVICE_TOKEN = "server_device_token"
        private const val KEY_DORM_SIGN_SESSION = "dorm_sign_session_token"
        private const val KEY_FEEDBACK_PREFIX = "campus_feedback_key_"
        private const val KEY_FALLBACK_DEVICE_ID = "campus_fallback_device_id"
        private const val KEY_XXT_ACCOUNTS = "xxt_accounts"
        private const val KEY_XXT_CURRENT = "xxt_current_account"
        private const val KEY_THEME_MODE = "campus_theme_mode"
        private const val KEY_APP_STYLE = "campus_app_style"
        private const val KEY_REFRESH_RATE_MODE = "campus_refresh_rate_mode"
        private const val KEY_HOME_DISPLAY_MODE = "campus_home_display_mode"
        private const val KEY_DUAL_PANE = "campus_dual_pane"
        private const val KEY_GLASS_OPACITY = "campus_glass_opacity"
        private const val KEY_GLASS_BORDER_ALPHA = "campus_glass_border_alpha"
        private const val KEY_GLASS_BLUR = "campus_glass_blur"
        private const val KEY_GLASS_HIGHLIGHT_ALPHA = "campus_glass_highlight_alpha"
        private const val KEY_GLASS_INNER_SHADOW = "campus_glass_inner_shadow"
        private const val KEY_GLASS_INNER_SHADOW_ALPHA = "campus_glass_inner_shadow_alpha"
        private const val KEY_DOCK_TABS = "campus_dock_tabs"
        private const val KEY_DOCK_OPACITY = "campus_dock_opacity"
        private const val KEY_DOCK_BLUR = "campus_dock_blur"
        private const val KEY_WIDGET_REFRESH_ENABLED = "campus_widget_refresh_enabled"
        private const val KEY_WIDGET_REFRESH_MINUTES = "campus_widget_refresh_minutes"
        private const val KEY_WIDGET_SHOW_TEACHER = "campus_widget_show_teacher"
        private const val KEY_WIDGET_SHOW_LOCATION = "campus_widget_show_location"
        private const val KEY_WIDGET_OPACITY = "campus_widget_opacity"
        private const val KEY_WIDGET_ROTATE_SECONDS = "campus_widget_course_rotate_seconds"
        private const val KEY_WIDGET_NEXT_REFRESH_AT = "campus_widget_next_refresh_at"
        private const val KEY_LIVE_ACTIVITY_ENABLED = "campus_live_activity_enabled"
        private const val KEY_QUIET_ENABLED = "campus_course_quiet_enabled"
        private const val KEY_QUIET_ADVANCE = "campus_course_quiet_advance"
        private const val KEY_QUIET_DELAY = "campus_course_quiet_delay"
        private const val KEY_WEBDAV_AUTO_ENABLED = "campus_webdav_auto_enabled"
        private const val KEY_WEBDAV_AUTO_INTERVAL = "campus_webdav_auto_interval_hours"

        @Volatile private var instance: AppPreferences? = null

        /** 进程内共享实例（Compose 里无 AhutCore 时使用）。 */
        fun getInstance(context: Context): AppPreferences =
            instance ?: synchronized(this) {
                instance ?: AppPreferences(context.applicationContext).also { instance = it }
            }
    }
}
