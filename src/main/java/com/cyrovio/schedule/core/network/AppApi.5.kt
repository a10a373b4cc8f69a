package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject

class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences,
) {

    // 宿舍签到
    suspend fun sendDormEmailCode(email: String): FeedbackResult {
        // Any exception, including a parse error from json(), becomes a failed result and is never
        // thrown to the caller.
        return try {
            // An empty stored token counts as absent, so the session header is left out rather
            // than sent blank.
            val sessionToken = prefs.getDormSignSessionToken()?.takeIf { it.isNotEmpty() }
            val headers = mutableMapOf<String, String>()
            if (sessionToken != null) headers["x-dorm-sign-session"] = sessionToken
            val body = JSONObject().put("email", email)
            val response = client.send(endpoints.getApiBase(), "POST", "/api/public/dorm-sign/email/send-code", body = body, headers = headers)
            val json = response.json()
            FeedbackResult(json.optBoolean("success", false), json.optString("message"))
        } catch (e: Exception) {
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }

    suspend fun unbindDormEmail(): FeedbackResult {
        return try {
            val sessionToken = prefs.getDormSignSessionToken()?.takeIf { it.isNotEmpty() }
            val headers = mutableMapOf<String, String>()
            if (sessionToken != null) headers["x-dorm-sign-session"] = sessionToken
            val response = client.send(endpoints.getApiBase(), "POST", "/api/public/dorm-sign/email/unbind", body = JSONObject(), headers = headers)
            val json = response.json()
            FeedbackResult(json.optBoolean("success", false), json.optString("message"))
        } catch (e: Exception) {
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }

    // ─── Proxy Sign ───────────────────────────────────────────

    suspend fun getProxyQuota(studentId: String): JSONObject? {
        return try {
            val response = client.get(endpoints.getApiBase(), "/api/public/dorm-sign/proxy-quota?studentId=$studentId")
            val json = response.json()
            // A missing or false "success" counts as failure, and the caller gets null instead of
            // the error body.
            if (json.optBoolean("success", false)) json else null
        } catch (e: Exception) { null }
    }

    suspend fun getProxyTargetsStatus(studentId: String, targets: List<String>): org.json.JSONArray? {
        // No request is made for an empty list; the caller gets null, the same as a failed
        // request.
        if (targets.isEmpty()) return null
        return try {
            // Only the first 10 targets are sent, joined by commas; any further entries are
            // silently dropped.
            val json = client.get(endpoints.getApiBase(), "/api/public/dorm-sign/proxy-targets-status?studentId=$studentId&targets=${targets.take(10).joinToString(",")}").json()
            if (json.optBoolean("success", false)) json.optJSONArray("items") else null
        } catch (e: Exception) { null }
    }


    private fun metaOf(j: JSONObject): DormSignMeta? {
        val m = j.optJSONObject("meta") ?: return null
        val defaultPwd = m.optString("defaultPassword").trim()
        return DormSignMeta(
            signWindowStart = m.optString("signWindowStart"),
            signWindowEnd = m.optString("signWindowEnd").ifEmpty { null },
            autoRetryMinutes = m.optInt("autoRetryMinutes", 0),
            autoRetryMaxAttempts = m.optInt("autoRetryMaxAttempts", 0),
            defaultPasswordLabel = m.optString("defaultPasswordLabel"),
            hasDefaultPassword = defaultPwd.isNotEmpty() || m.optBoolean("defaultPasswordEnabled", false),
            defaultPassword = defaultPwd,
            smtpConfigured = m.optBoolean("smtpConfigured", false),
        )
    }

    // ─── Feedback ─────────────────────────────────────────────

    suspend fun submitFeedback(
        content: String,
        studentId: String? = null,
        contact: String? = null,
        images: List<ApiClient.FilePart> = emptyList()
    ): FeedbackResult {
        return try {
            val form = mapOf(
                "studentId" to (studentId ?: ""),
                "deviceId" to deviceInfo.getDeviceId(),
                "content" to content,
                "contact" to (contact ?: "")
            )
            val apiBase = endpoints.getApiBase()
            // The key is derived from the API base and the logged-in user's student ID, not the
            // studentId argument, so it can differ from the ID in the form.
            val feedbackHeaders = mapOf("X-Feedback-Key" to prefs.feedbackKey(apiBase, prefs.getUser()?.studentId))
            val response = client.postMultipart(apiBase, "/api/feedback", form, images, headers = feedbackHeaders)
            val json = response.json()
            // An empty or missing id becomes null, so callers can test for presence.
            FeedbackResult(json.optBoolean("success", false), json.optString("message"), id = json.optString("id").takeIf { it.isNotEmpty() })
        } catch (e: Exception) {
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }

    suspend fun submitUnbindRequest(
        studentId: String,
        targetStudentId: String? = null,
        content: String? = null,
        images: List<ApiClient.FilePart> = emptyList()
    ): FeedbackResult {
        return try {
            val form = mapOf(
                "studentId" to studentId,
                "deviceId" to deviceInfo.getDeviceId(),
                "targetStudentId" to (targetStudentId ?: ""),
                "content" to (content ?: "")
            )
            val apiBase = endpoints.getApiBase()
            val feedbackHeaders = mapOf("X-Feedback-Key" to prefs.feedbackKey(apiBase, prefs.getUser()?.studentId))
            val response = client.postMultipart(apiBase, "/api/feedback/unbind", form, images, headers = feedbackHeaders)
            val json = response.json()
            FeedbackResult(json.optBoolean("success", false), json.optString("message"), id = json.optString("id").takeIf { it.isNotEmpty() })
        } catch (e: Exception) {
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }
}
