package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject
import java.net.URLEncoder

// Part 3 of 10 of the class AppApi. Members used here and declared in other parts:
//   private fun cloudConfigOf(p: JSONObject, meta: DormSignMeta): CloudAutoSignConfig
//   private fun metaOf(j: JSONObject): DormSignMeta
//   class CloudAutoSignConfig
//   class DormSignActionResult
//   class DormSignCloudState
//   class DormSignMeta
//   class DormSignSignNowResult
//   class SigninLockInfo
class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val prefs: AppPreferences
) {
    /**
     * 服务端全局签到锁配置。
     */
    suspend fun getSigninLock(): SigninLockInfo? {
        return try {
            val r = client.get(endpoints.apiBase, "/api/signin-lock")
            val j = r.json()
            // A response without success=true is treated the same as a network failure.
            if (!j.optBoolean("success", false)) return null
            // Non-positive values fall back to the defaults, e.g. version 0 becomes 1 and
            // graceDays -3 becomes 7.
            SigninLockInfo(
                version = j.optInt("version", 1).let { if (it <= 0) 1 else it },
                enabled = j.optBoolean("enabled", true),
                graceMode = j.optBoolean("graceMode", true),
                graceDays = j.optInt("graceDays", 7).let { if (it <= 0) 7 else it }
            )
        } catch (_: Exception) {
            // Any exception, including an unparseable body, yields null, so callers cannot tell
            // "no lock data" from "request failed".
            null
        }
    }

    /**
     * 宿舍签到登录（公开接口）。
     *
     * @param persistSession 是否把服务端返回的 sessionToken 持久化到本地。
     */
    suspend fun dormSignLogin(
        studentId: String,
        password: String,
        useDefaultPassword: Boolean = false,
        persistSession: Boolean = true
    ): DormSignActionResult {
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("password", password)
                .put("useDefaultPassword", useDefaultPassword)
            val r = client.send(endpoints.apiBase, "POST", "/api/public/dorm-sign/login", body = body)
            val j = r.json()
            if (!j.optBoolean("success", false)) {
                // A blank server message falls back to text that includes the HTTP status.
                val msg = j.optString("message").ifBlank { "登录失败（HTTP ${r.status}）" }
                return DormSignActionResult(false, msg, meta = null, profile = null)
            }
            // With persistSession false, the token is never written, so dormSignSignNow keeps
            // using whatever token was stored before.
            if (persistSession) {
                // An empty or missing sessionToken leaves any previously stored token in place; it
                // is not cleared.
                j.optString("sessionToken").takeIf { it.isNotEmpty() }?.let {
                    prefs.dormSignSessionToken = it
                }
            }
            DormSignActionResult(
                success = true,
                message = j.optString("message").ifBlank { "登录成功" },
                meta = metaOf(j),
                profile = j.optJSONObject("profile")
            )
        } catch (e: Exception) {
            // Network and parse errors become a failed result instead of being thrown.
            DormSignActionResult(false, "网络异常：${e.message ?: "连接失败"}", null, null)
        }
    }

    suspend fun dormSignCloudState(studentId: String): DormSignCloudState {
        return try {
            val tok = prefs.deviceToken
            // Without a device token, the request goes out with no extra headers.
            val headers = if (tok != null) mapOf("X-Device-Token" to tok) else emptyMap()
            val r = client.get(
                endpoints.apiBase,
                "/api/public/dorm-sign/cloud-state?studentId=${URLEncoder.encode(studentId, "UTF-8")}",
                headers
            )
            val j = r.json()
            if (!j.optBoolean("success", false)) {
                return DormSignCloudState(false, false, j.optString("message").ifBlank { "读取云端配置失败" }, null)
            }
            val hasAccount = j.optBoolean("hasAccount", false)
            val p = j.optJSONObject("profile")
            // A successful response still yields a null config unless hasAccount is true and a
            // profile object is present.
            val cfg = if (hasAccount && p != null) cloudConfigOf(p, metaOf(j)) else null
            DormSignCloudState(true, hasAccount, j.optString("message"), cfg)
        } catch (e: Exception) {
            DormSignCloudState(false, false, "网络异常：${e.message ?: "连接失败"}", null)
        }
    }

    suspend fun saveDormSignCloudConfig(
        studentId: String,
        autoSignEnabled: Boolean,
        autoSignStartTime: String? = null,
        randomDelayMinutes: Int? = null,
        emailNotifyEnabled: Boolean? = null
    ): DormSignActionResult {
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("autoSignEnabled", autoSignEnabled)
            // Blank or null optional fields are left out of the body rather than sent as empty or
            // null; a delay of 0 is still sent.
            if (!autoSignStartTime.isNullOrBlank()) body.put("autoSignStartTime", autoSignStartTime)
            if (randomDelayMinutes != null) body.put("randomDelayMinutes", randomDelayMinutes)
            if (emailNotifyEnabled != null) body.put("emailNotifyEnabled", emailNotifyEnabled)
            val tok = prefs.deviceToken
            val headers = if (tok != null) mapOf("X-Device-Token" to tok) else emptyMap()
            val r = client.send(
                endpoints.apiBase,
                "POST",
                "/api/public/dorm-sign/cloud-config",
                body = body,
                headers = headers
            )
            val j = r.json()
            if (!j.optBoolean("success", false)) {
                val msg = j.optString("message").ifBlank { "保存失败（HTTP ${r.status}）" }
                return DormSignActionResult(false, msg, null, null)
            }
            DormSignActionResult(
                success = true,
                message = j.optString("message").ifBlank { "设置已保存" },
                meta = metaOf(j),
                profile = j.optJSONObject("profile")
            )
        } catch (e: Exception) {
            DormSignActionResult(false, "网络异常：${e.message ?: "连接失败"}", null, null)
        }
    }

    suspend fun dormSignMeta(): DormSignMeta? {
        return try {
            val r = client.get(endpoints.apiBase, "/api/public/dorm-sign/meta")
            val j = r.json()
            if (!j.optBoolean("success", false)) return null
            metaOf(j)
        } catch (_: Exception) {
            null
        }
    }

    /** 宿舍“立即签到”请求（请求头带上本地保存的会话 token）。 */
    suspend fun dormSignSignNow(): DormSignSignNowResult {
        return try {
            val headers = mutableMapOf<String, String>()
            // An empty stored token counts as no session, so the header is omitted.
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            val body = JSONObject()
            val r = client.send(
                endpoints.apiBase,
                "POST",
                "/api/public/dorm-sign/sign-now",
                body = body,
                headers = headers
            )
            val j = r.json()
            // Unlike the other calls, a failed response is not cut short: the message, result,
            // meta and profile are still read from the body.
            val ok = j.optBoolean("success", false)
            DormSignSignNowResult(
                success = ok,
                message = j.optString("message"),
                result = j.optJSONObject("result"),
                meta = metaOf(j),
                profile = j.optJSONObject("profile")
            )
        } catch (e: Exception) {
            DormSignSignNowResult(false, "网络异常：${e.message}", null, null, null)
        }
    }
}
