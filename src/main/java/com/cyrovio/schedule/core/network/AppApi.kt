package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import java.util.UUID
import org.json.JSONObject

class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences
) {
    // 登录：deviceId/版本/设备信息全部经 JSON Body 上送；成功且返回令牌时保存。
    suspend fun login(studentId: String, password: String): LoginResult {
        // The catch also covers JSON parse errors, so this never throws and always returns a
        // failed result instead.
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("password", password)
                .put("deviceId", deviceInfo.deviceId)
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/login", body)
            val json = resp.json()
            val token = json.optString("deviceToken").takeIf { it.isNotEmpty() }
            // The token is stored only when success is true and the token is non-empty. A failed
            // login keeps any earlier token.
            if (json.optBoolean("success", false) && token != null) {
                prefs.deviceToken = token
            }
            LoginResult(
                success = json.optBoolean("success", false),
                message = json.optString("message"),
                deviceToken = token,
                realName = json.optString("realName").takeIf { it.isNotEmpty() },
                code = json.optString("code").takeIf { it.isNotEmpty() },
                boundStudentId = json.optString("boundStudentId").takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            LoginResult(false, "网络异常：${e.message}", null, null, null, null)
        }
    }

    /**
     * 注册设备与学号的映射，走 /api/auth/auto；本地没有设备令牌时先生成一个。
     */
    suspend fun registerDeviceStudent(studentId: String): AutoLoginResult {
        // Trimming and the empty check run before a token is made, so a blank student ID never
        // creates or saves one.
        val sid = studentId.trim()
        if (sid.isEmpty()) return AutoLoginResult(false, "学号为空", null)
        // 无 token 时按 dev-<UUID> 格式生成并保存。
        val token = prefs.deviceToken.takeUnless { it.isNullOrEmpty() }
            ?: ("dev-" + UUID.randomUUID().toString().replace("-", "")).also { prefs.deviceToken = it }
        // The token is saved before this request, so it stays in prefs even if registration fails,
        // and autoLogin will reuse it.
        return try {
            val body = JSONObject()
                .put("deviceToken", token)
                .put("deviceId", deviceInfo.deviceId)
                .put("studentId", sid)
                .put("clientRealName", prefs.getUser()?.realName ?: "")
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/auto", body)
            val json = resp.json()
            // Both the HTTP status and the body flag must agree. A 500 reply with success true
            // still counts as a failure.
            val ok = resp.status < 400 && json.optBoolean("success", false)
            val msg = json.optString("message").ifEmpty {
                // The HTTP text is only a fallback for an empty message, e.g. status 503 gives
                // "登记失败（HTTP 503）".
                if (resp.status < 400) "已登记" else "登记失败（HTTP ${resp.status}）"
            }
            AutoLoginResult(ok, msg, json.optString("realName").takeIf { it.isNotEmpty() })
        } catch (e: Exception) {
            AutoLoginResult(false, "网络异常：${e.message}", null)
        }
    }

    // 设备令牌自动登录：deviceToken 随 JSON Body 上送，不放进 URL query。
    suspend fun autoLogin(studentId: String? = null): AutoLoginResult {
        val token = prefs.deviceToken.takeUnless { it.isNullOrEmpty() }
            ?: return AutoLoginResult(false, "未登录", null)
        return try {
            val body = JSONObject()
                .put("deviceToken", token)
                .put("deviceId", deviceInfo.deviceId)
                .put("studentId", studentId ?: "")
                .put("clientRealName", prefs.getUser()?.realName ?: "")
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/auto", body)
            val json = resp.json()
            // Unlike registration, the HTTP status is not checked here, so only the body's success
            // flag decides.
            AutoLoginResult(
                json.optBoolean("success", false),
                json.optString("message"),
                json.optString("realName").takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            AutoLoginResult(false, "网络异常：${e.message}", null)
        }
    }

    // 心跳：上报 appId、设备与版本信息，返回服务端的 blocked 状态。
    suspend fun heartbeat(appId: String = APP_ID): HeartbeatResult {
        return try {
            val body = JSONObject()
                .put("appId", appId)
                .put("installId", deviceInfo.deviceId)
                .put("deviceId", deviceInfo.deviceId)
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("brand", deviceInfo.manufacturer)
                .put("model", deviceInfo.model)
                .put("osVersion", deviceInfo.osVersion)
            val resp = client.send(endpoints.apiBase, "POST", "/api/client/heartbeat", body)
            val json = resp.json()
            HeartbeatResult(
                success = json.optBoolean("success", false),
                blocked = json.optBoolean("blocked", false),
                message = json.optString("message").ifEmpty { "ok" },
                apiBase = endpoints.apiBase
            )
        } catch (e: Exception) {
            // 网络异常不视为 blocked。
            HeartbeatResult(false, false, "网络异常：${e.message}", endpoints.apiBase)
        }
    }

    companion object {
        const val APP_ID = "campus-assistant"
        const val VERSION_APP_ID = "hydrogen-schedule"
    }
}
