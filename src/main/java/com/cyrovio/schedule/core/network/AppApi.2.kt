package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.data.MessageStore
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences
) {
    companion object {
        private const val APP_ID = "hydrogen-schedule"
        private const val ANNOUNCE_APP_ID = "campus-assistant"
    }

    /** Fetch the version info. Returns null on failure. */
    suspend fun getVersion(studentId: String?): VersionInfo? {
        // Any exception, including a parse failure, yields null, the same as success=false.
        return try {
            val query = buildString {
                append("?appId=").append(APP_ID)
                if (!studentId.isNullOrEmpty()) append("&studentId=").append(URLEncoder.encode(studentId, "UTF-8"))
                append("&versionCode=").append(deviceInfo.appVersionCode)
            }
            val result = client.get(endpoints.apiBase, "/api/version$query")
            val root = result.json()
            if (!root.optBoolean("success", false)) return null
            // Values missing at the top level are read from the nested "update" object
            val update = root.optJSONObject("update")
            // A top-level key wins even when its value is 0 or unparseable (read as 0); only an
            // absent key falls back to the nested "update" object, and 0 when both are missing.
            fun firstInt(key: String, alt: String) =
                if (root.has(key)) root.optInt(key, 0) else update?.optInt(alt, 0) ?: 0
            // Unlike firstInt, an empty top-level string counts as missing, so "versionName": ""
            // still falls back to update.versionName.
            fun firstStr(key: String, alt: String): String {
                val v = root.optString(key, "")
                return if (v.isNotEmpty()) v else update?.optString(alt, "") ?: ""
            }
            VersionInfo(
                ok = true,
                versionCode = firstInt("versionCode","versionCode"),
                versionName = firstStr("versionName","versionName"),
                forceUpdate = if (root.has("forceUpdate")) root.optBoolean("forceUpdate", false)
                              else update?.optBoolean("forceUpdate", false) ?: false,
                title = firstStr("title","title"),
                message = firstStr("message","message"),
                updateUrl = firstStr("updateUrl","downloadUrl")
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Fetch active announcements. Returns null on failure. */
    suspend fun getAnnouncements(studentId: String? = null): List<Announcement>? {
        return try {
            val sid = studentId?.takeIf { it.isNotBlank() }?.let { URLEncoder.encode(it, "UTF-8") }
            val installToken = prefs.deviceToken.orEmpty()
            val query = "?appId=$ANNOUNCE_APP_ID" + if (sid != null) "&studentId=$sid" else ""
            // The device token is sent only together with a non-blank studentId; anonymous
            // requests carry no headers.
            val headers = if (sid != null && installToken.isNotBlank()) {
                mapOf("X-Device-Token" to installToken)
            } else {
                emptyMap()
            }
            val result = client.get(endpoints.apiBase, "/api/announcements$query", headers)
            val root = result.json()
            if (!root.optBoolean("success", false)) return null
            val arr = root.optJSONArray("announcements") ?: return null
            val out = mutableListOf<Announcement>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                // Disabled or id-less entries are dropped, so every returned announcement has
                // enabled = true.
                if (!obj.optBoolean("enabled", false)) continue
                out.add(
                    Announcement(
                        id = id,
                        title = obj.optString("title"),
                        content = obj.optString("content"),
                        enabled = true,
                        force = obj.optBoolean("force"),
                        position = obj.optString("position").takeIf { it.isNotBlank() },
                        buttonText = obj.optString("buttonText").takeIf { it.isNotBlank() },
                        updatedAt = obj.optString("updatedAt").ifEmpty { obj.optString("createdAt") },
                        buttonHref = obj.optString("buttonHref").takeIf { it.isNotBlank() },
                        maxShows = obj.optInt("maxShows").coerceAtLeast(0)
                    )
                )
            }
            out
        } catch (error: CancellationException) {
            // Let cancellation propagate.
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /** Fetch remote inbox messages. Returns null on failure. */
    suspend fun getInbox(
        base: String,
        studentId: String? = null
    ): List<MessageStore.AppMessage>? {
        // A blank base returns null before any header or request is built.
        if (base.isBlank()) return null
        val sid = studentId?.takeIf { it.isNotBlank() }?.let { URLEncoder.encode(it, "UTF-8") }
        val query = "?appId=$ANNOUNCE_APP_ID" + if (sid != null) "&studentId=$sid" else ""
        val headers = mutableMapOf(
            "X-Feedback-Key" to prefs.feedbackKey(base, studentId)
        )
        prefs.deviceToken?.takeIf(String::isNotBlank)?.let { headers["X-Device-Token"] = it }
        return try {
            val result = client.get(base, "/api/messages$query", headers)
            val root = result.json()
            if (!root.optBoolean("success")) return null
            val arr = root.optJSONArray("messages") ?: return null
            val out = mutableListOf<MessageStore.AppMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val remoteId = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                // Skip entries that originate from announcements.
                if (obj.optString("source") == "announcement") continue
                out.add(
                    MessageStore.AppMessage(
                        id = "remote_$remoteId",
                        type = obj.optString("type"),
                        title = obj.optString("title"),
                        content = obj.optString("content"),
                        time = obj.optLong("time"),
                        read = false,
                        extra = obj.optString("extra").takeIf { it.isNotBlank() }
                    )
                )
            }
            out
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    /** Report how often an announcement has been shown. */
    suspend fun reportAnnouncementShown(
        base: String,
        id: String,
        count: Int
    ): Boolean {
        return try {
            val payload = JSONObject()
                .put("announcementId", id)
                .put("installId", deviceInfo.deviceId)
                .put("count", count)
            val installToken = prefs.deviceToken
            // The header is attached whenever deviceToken is non-null, without a blank check.
            val headers = installToken?.let { mapOf("X-Device-Token" to it) }.orEmpty()
            val result = client.send(base, "POST", "/api/announcements/report", payload, headers)
            val body = result.json()
            // An announcement the server no longer knows counts as reported, so this returns true.
            body.optBoolean("success") ||
                body.optString("code") == "ANNOUNCEMENT_NOT_FOUND"
        } catch (error: CancellationException) {
            // Let cancellation propagate.
            throw error
        } catch (error: Exception) {
            false
        }
    }
}
