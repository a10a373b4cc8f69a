/*
 * Collects device and app identity fields and builds the device-info JSON for the backend. The ID
 * comes from ANDROID_ID. When that is blank, a "and-" + UUID value saved in AppPreferences is
 * used, so later instances reuse the same ID. Lazy values are read once per instance, while the
 * Build fields are read again on each access.
 */
package com.cyrovio.schedule.core.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cyrovio.schedule.core.storage.AppPreferences
import java.util.UUID
import org.json.JSONObject

/**
 * 采集本机设备指纹字段。
 *
 * 使用 Settings.Secure.ANDROID_ID 作为本机标识；取不到时回退到持久化的 "and-" + UUID。
 */
class DeviceInfo(context: Context, private val prefs: AppPreferences) {

    private val appContext: Context = context.applicationContext

    /** Android ID（hex）。可能为空字符串，表示不可用。 */
    val androidId: String by lazy {
        // A thrown exception and a null result both become "", which deviceId treats as
        // unavailable.
        try {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * deviceId：设备标识。
     *   - 取去除首尾空白的 ANDROID_ID；取不到则回退到已持久化的兜底 "and-xxxx"，没有则生成并保存。
     */
    val deviceId: String by lazy {
        // Trimming makes a whitespace-only ID count as empty, for example "  " leads to the
        // fallback.
        val a = androidId.trim()
        when {
            a.isNotEmpty() -> a
            else -> prefs.fallbackDeviceId ?: run {
                val fallback = "and-${UUID.randomUUID()}"
                prefs.fallbackDeviceId = fallback
                fallback
            }
        }
    }

    /**
     * Renamed on the JVM because the deviceId property already generates a getDeviceId() getter
     * with the same signature.
     */
    @JvmName("currentDeviceId")
    fun getDeviceId(): String = deviceId

    val manufacturer: String get() = Build.MANUFACTURER ?: ""
    val brand: String get() = Build.BRAND ?: ""
    val model: String get() = Build.MODEL ?: ""
    val osVersion: String get() = Build.VERSION.RELEASE ?: ""

    val appVersionName: String by lazy {
        try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    val appVersionCode: Int by lazy {
        try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
    }

    /** 构造后端 deviceInfo 结构。 */
    fun toDeviceInfoJson(): JSONObject = JSONObject().apply {
        // deviceId and app version are not included; "os" and "platform" both carry the fixed
        // value "android".
        put("brand", brand)
        put("model", model)
        put("os", "android")
        put("osVersion", osVersion)
        put("platform", "android")
        put("manufacturer", manufacturer)
    }
}
