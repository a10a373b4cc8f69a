package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.URLEncoder
import org.json.JSONObject

class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences
) {

    /**
     * Any exception, including a body that is not JSON, is turned into false, so this never
     * throws.
     */
    suspend fun reportDonate(channel: String, amount: Double, orderNo: String, message: String, studentId: String? = null): Boolean {
        return try {
            val body = JSONObject()
                .put("channel", channel)
                .put("amount", amount)
                .put("orderNo", orderNo)
                .put("message", message)
                .put("source", "app")
                .put("deviceId", deviceInfo.getDeviceId())
            // A null or blank studentId leaves the key out of the body entirely.
            if (!studentId.isNullOrBlank()) body.put("studentId", studentId)
            val resp = client.send(endpoints.getApiBase(), "POST", "/api/donate/report", body)
            resp.json().optBoolean("success", false)
        } catch (_: Exception) { false }
    }

    suspend fun pullAppSettings(localValues: JSONObject? = null): AppSettingsPullResult {
        // An empty API base returns "offline" without any request, so callers can tell it apart
        // from "error", which means the request failed or the server reported no success.
        if (endpoints.getApiBase().isEmpty()) return AppSettingsPullResult(false, JSONObject(), emptyList(), "offline")
        return try {
            val path = buildString {
                append("/api/app-settings?installId=").append(deviceInfo.getDeviceId())
                if (localValues != null && localValues.length() > 0) {
                    // The JSON is URL-encoded because its braces, quotes and commas would
                    // otherwise break the query string. It is only sent when at least one key is
                    // present.
                    append("&values=").append(URLEncoder.encode(localValues.toString(), "UTF-8"))
                }
            }
            val deviceToken = prefs.getDeviceToken()
            // The header is only added when a device token is stored. Otherwise the request goes
            // out with no extra headers.
            val tokenHeader = if (deviceToken != null) mapOf("X-Device-Token" to deviceToken) else emptyMap()
            val resp = client.get(endpoints.getApiBase(), path, tokenHeader)
            val json = resp.json()
            if (!json.optBoolean("success", false)) {
                return AppSettingsPullResult(false, JSONObject(), emptyList(), "error")
            }
            val locked = mutableListOf<String>()
            val lockedArr = json.optJSONArray("locked")
            if (lockedArr != null) for (i in 0 until lockedArr.length()) locked.add(lockedArr.optString(i))
            val settings = json.optJSONObject("settings") ?: JSONObject()
            AppSettingsPullResult(true, settings, locked)
        } catch (_: Exception) { AppSettingsPullResult(false, JSONObject(), emptyList(), "error") }
    }

    suspend fun getSyncCommandSeq(): Long {
        return try {
            val resp = client.get(endpoints.getApiBase(), "/api/sync-command?appId=campus-assistant")
            val json = resp.json()
            // A failed request and a response without success both give 0, which is the same value
            // as a server seq of 0.
            if (json.optBoolean("success", false)) json.optLong("seq", 0L) else 0L
        } catch (_: Exception) { 0L }
    }

    suspend fun getClientTasks(studentId: String?): List<ClientTask> {
        return try {
            val path = buildString {
                append("/api/client-tasks?appId=campus-assistant&deviceId=").append(deviceInfo.getDeviceId())
                if (!studentId.isNullOrEmpty()) append("&studentId=").append(studentId)
            }
            val resp = client.get(endpoints.getApiBase(), path)
            val json = resp.json()
            if (!json.optBoolean("success", false)) return emptyList()
            val arr = json.optJSONArray("tasks") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val t = arr.optJSONObject(i) ?: return@mapNotNull null
                // optString yields "" for missing keys. Optional fields turn "" into null, and
                // entries with an empty id are dropped after mapping. Array items that are not
                // objects are skipped.
                ClientTask(
                    id = t.optString("id"),
                    type = t.optString("type"),
                    scope = t.optString("scope"),
                    clearTarget = t.optString("clearTarget").takeIf { it.isNotEmpty() },
                    note = t.optString("note").takeIf { it.isNotEmpty() },
                    createdAt = t.optString("createdAt").takeIf { it.isNotEmpty() }
                )
            }.filter { it.id.isNotEmpty() }
        } catch (_: Exception) { emptyList() }
    }

    suspend fun reportClientTaskDone(taskId: String, studentId: String?, result: String = "ok"): Boolean {
        return try {
            val body = JSONObject()
                .put("taskId", taskId)
                .put("studentId", studentId ?: "")
                .put("deviceId", deviceInfo.getDeviceId())
                .put("deviceToken", prefs.getDeviceToken() ?: "")
                .put("result", result)
            val resp = client.send(endpoints.getApiBase(), "POST", "/api/client-tasks/report", body)
            resp.json().optBoolean("success", false)
        } catch (_: Exception) { false }
    }

    /**
     * Report a student's real name to the server.
     * Placeholder names, purely numeric values and names longer than 20 characters are rejected.
     */
    suspend fun reportRealName(studentId: String, realName: String): Boolean {
        // Empty inputs are rejected before any request is made.
        if (studentId.isEmpty() || realName.isEmpty()) return false
        if (realName == "同学" || realName.matches(Regex("^\\d+$")) || realName.length > 20) return false
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("realName", realName)
                .put("deviceId", deviceInfo.getDeviceId())
                .put("deviceToken", prefs.getDeviceToken() ?: "")
            val resp = client.send(endpoints.getApiBase(), "POST", "/api/user/report-name", body)
            resp.json().optBoolean("success", false)
        } catch (_: Exception) { false }
    }

}
