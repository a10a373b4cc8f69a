/*
 * AppApi turns the app's server calls into suspend functions. Each one builds a JSON, query or
 * multipart request, sends it through ApiClient and converts the JSON reply into one of the nested
 * result types. Most calls target the base from ServerEndpoints; getInbox and
 * reportAnnouncementShown take an explicit base. Two tokens held in AppPreferences link the calls
 * together. deviceToken is saved by login or created by registerDeviceStudent and is later sent as
 * the X-Device-Token header or as a body field. dormSignSessionToken is saved by dormSignLogin,
 * sent as the x-dorm-sign-session header by the dorm-sign calls and cleared by logoutDormSign, so
 * those calls carry a session only after a successful dorm login. Failures are mostly returned as
 * false, null, empty or message results rather than thrown.
 */
package com.cyrovio.schedule.core.network

import android.content.Context
import com.cyrovio.schedule.core.data.MessageStore
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state of its own. Anything that must survive between calls, such as tokens, the
 * stored user and feedback keys, is read from or written to prefs.
 */
class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences
) {
    // 登录：deviceId/版本/设备信息全部经 JSON Body 上送；成功且返回令牌时保存。
    suspend fun login(studentId: String, password: String): LoginResult {
        // Any exception except cancellation, from building the body, sending it or parsing the
        // reply, becomes a failed LoginResult whose message starts with the network-error text.
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("password", password)
                .put("deviceId", deviceInfo.deviceId)
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            // The whole credential set, device identity and version info go in the POST body; the
            // query string carries nothing.
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/login", body)
            val json = resp.json()
            // optString returns an empty string for a missing key, so takeIf turns both "missing"
            // and "" into null, and a blank token can never be stored.
            val token = json.optString("deviceToken").takeIf { it.isNotEmpty() }
            // The token is persisted only when the server says success and actually returned one.
            // A failed login leaves any previously stored token untouched.
            if (json.optBoolean("success", false) && token != null) {
                prefs.deviceToken = token
            }
            // success is read again from the same JSON. Optional text fields are mapped from empty
            // to null so callers can test them with a plain null check.
            LoginResult(
                success = json.optBoolean("success", false),
                message = json.optString("message"),
                deviceToken = token,
                realName = json.optString("realName").takeIf { it.isNotEmpty() },
                code = json.optString("code").takeIf { it.isNotEmpty() },
                boundStudentId = json.optString("boundStudentId").takeIf { it.isNotEmpty() }
            )
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine stops, instead of being reported to the user
            // as a network error by the catch below.
            throw e
        } catch (e: Exception) {
            LoginResult(false, "网络异常：${e.message}", null, null, null, null)
        }
    }

    /**
     * 注册设备与学号的映射，走 /api/auth/auto；本地没有设备令牌时先生成一个。
     */
    suspend fun registerDeviceStudent(studentId: String): AutoLoginResult {
        // The trimmed id is used both for the empty check and in the body, so " 123 " is sent as
        // "123". An all-space id returns a failure before any token is created or any request is
        // made.
        val sid = studentId.trim()
        if (sid.isEmpty()) return AutoLoginResult(false, "学号为空", null)
        // 无 token 时按 dev-<UUID> 格式生成并保存。
        val token = prefs.deviceToken.takeUnless { it.isNullOrEmpty() }
            ?: ("dev-" + UUID.randomUUID().toString().replace("-", "")).also { prefs.deviceToken = it }
        // The token above is created and saved before this try, so it stays stored even if the
        // request fails. A new one is "dev-" plus the 32 hex digits of a random UUID with its
        // dashes removed, 36 characters in all, and later calls reuse it.
        return try {
            val body = JSONObject()
                .put("deviceToken", token)
                .put("deviceId", deviceInfo.deviceId)
                .put("studentId", sid)
                .put("clientRealName", prefs.getUser()?.realName ?: "")
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            // This is the same endpoint that autoLogin uses. Here the payload omits appBuildType,
            // and the reply is judged by both the HTTP status and the JSON.
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/auto", body)
            val json = resp.json()
            // Both conditions must hold. A 200 reply with success=false is a failure, and so is a
            // 500 reply that claims success=true.
            val ok = resp.status < 400 && json.optBoolean("success", false)
            // The server message wins when present. Otherwise the fallback depends only on the
            // status: below 400 gives the registered text, and for example 502 gives the failure
            // text containing "HTTP 502".
            val msg = json.optString("message").ifEmpty {
                if (resp.status < 400) "已登记" else "登记失败（HTTP ${resp.status}）"
            }
            // realName comes back only when the server sent a non-empty one; otherwise the third
            // field stays null.
            AutoLoginResult(ok, msg, json.optString("realName").takeIf { it.isNotEmpty() })
        } catch (e: Exception) {
            AutoLoginResult(false, "网络异常：${e.message}", null)
        }
    }

    // 设备令牌自动登录：deviceToken 随 JSON Body 上送，不放进 URL query。
    suspend fun autoLogin(studentId: String? = null): AutoLoginResult {
        // With no stored token this returns "not logged in" at once and sends nothing. Unlike
        // registerDeviceStudent, this method never creates a token.
        val token = prefs.deviceToken.takeUnless { it.isNullOrEmpty() }
            ?: return AutoLoginResult(false, "未登录", null)
        return try {
            // A null studentId is sent as an empty string. clientRealName comes from the stored
            // user, or is empty when no user is saved.
            val body = JSONObject()
                .put("deviceToken", token)
                .put("deviceId", deviceInfo.deviceId)
                .put("studentId", studentId ?: "")
                .put("clientRealName", prefs.getUser()?.realName ?: "")
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("deviceInfo", deviceInfo.toDeviceInfoJson())
            // The HTTP status is not examined here. Success comes from the JSON "success" flag
            // alone, defaulting to false when absent.
            val resp = client.send(endpoints.apiBase, "POST", "/api/auth/auto", body)
            val json = resp.json()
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
        // installId and deviceId are both filled from deviceInfo.deviceId. Brand, model and OS
        // version are sent as separate fields rather than as the nested deviceInfo JSON used by
        // the auth calls.
        return try {
            val body = JSONObject()
                .put("appId", appId)
                .put("installId", deviceInfo.deviceId)
                .put("deviceId", deviceInfo.deviceId)
                .put("appVersionName", deviceInfo.appVersionName)
                .put("appVersionCode", deviceInfo.appVersionCode)
                .put("appBuildType", "release")
                .put("brand", deviceInfo.brand)
                .put("model", deviceInfo.model)
                .put("osVersion", deviceInfo.osVersion)
            val resp = client.send(endpoints.apiBase, "POST", "/api/client/heartbeat", body)
            val json = resp.json()
            // blocked defaults to false when the key is missing, and an empty message becomes
            // "ok". serverBase echoes the base that was called so the result shows which server
            // answered.
            HeartbeatResult(
                success = json.optBoolean("success", false),
                blocked = json.optBoolean("blocked", false),
                message = json.optString("message").ifEmpty { "ok" },
                serverBase = endpoints.apiBase
            )
        } catch (e: Exception) {
            // 网络异常不视为 blocked。
            HeartbeatResult(false, false, "网络异常：${e.message}", endpoints.apiBase)
        }
    }

    /** Fetch the version info. Returns null on failure. */
    suspend fun getVersion(studentId: String?): VersionInfo? {
        // Example query with a studentId of "a b" and version code 42: "?appId=" + VERSION_APP_ID
        // + "&studentId=a+b&versionCode=42". URLEncoder encodes the space as "+". A null or empty
        // studentId drops that parameter entirely.
        return try {
            val query = buildString {
                append("?appId=").append(VERSION_APP_ID)
                if (!studentId.isNullOrEmpty()) append("&studentId=").append(URLEncoder.encode(studentId, "UTF-8"))
                append("&versionCode=").append(deviceInfo.appVersionCode)
            }
            // Uses VERSION_APP_ID in the query, not APP_ID like the other calls.
            val result = client.get(endpoints.apiBase, "/api/version$query")
            val root = result.json()
            // A reply without success=true yields null, the same value as a network failure, so
            // callers cannot tell the two apart.
            if (!root.optBoolean("success", false)) return null
            // Values missing at the top level are read from the nested "update" object
            val update = root.optJSONObject("update")
            // Chooses by key presence, not by value. A top-level versionCode of 0 still wins over
            // update.versionCode. The nested value is used only when the top-level key is absent,
            // and 0 is used when both are missing.
            fun firstInt(key: String, alt: String) =
                if (root.has(key)) root.optInt(key, 0) else update?.optInt(alt, 0) ?: 0
            // Chooses by value. An empty top-level string falls through to the nested object, so
            // root updateUrl "" with update.downloadUrl "u" gives "u". This differs from firstInt,
            // which keeps a present-but-zero number.
            fun firstStr(key: String, alt: String): String {
                val v = root.optString(key, "")
                return if (v.isNotEmpty()) v else update?.optString(alt, "") ?: ""
            }
            // Only updateUrl uses a different nested key (downloadUrl). forceUpdate follows the
            // same key-presence rule as firstInt.
            VersionInfo(
                success = true,
                versionCode = firstInt("versionCode","versionCode"),
                versionName = firstStr("versionName","versionName"),
                forceUpdate = if (root.has("forceUpdate")) root.optBoolean("forceUpdate", false)
                              else update?.optBoolean("forceUpdate", false) ?: false,
                title = firstStr("title","title"),
                message = firstStr("message","message"),
                updateUrl = firstStr("updateUrl","downloadUrl")
            )
        } catch (_: Exception) {
            // Every exception here, parsing errors included, becomes null.
            null
        }
    }

    /** Fetch active announcements. Returns null on failure. */
    suspend fun getAnnouncements(studentId: String? = null): List<Announcement>? {
        return try {
            // A null or blank studentId is treated as absent. It then adds no query parameter, and
            // the device-token header below is also skipped.
            val sid = studentId?.takeIf { it.isNotBlank() }?.let { URLEncoder.encode(it, "UTF-8") }
            val installToken = prefs.deviceToken.orEmpty()
            val query = "?appId=$APP_ID" + if (sid != null) "&studentId=$sid" else ""
            // X-Device-Token is sent only when both a studentId and a non-blank stored token
            // exist. An anonymous request never carries the token.
            val headers = if (sid != null && installToken.isNotBlank()) {
                mapOf("X-Device-Token" to installToken)
            } else {
                emptyMap()
            }
            val result = client.get(endpoints.apiBase, "/api/announcements$query", headers)
            val root = result.json()
            if (!root.optBoolean("success", false)) return null
            // A missing array returns null, meaning failure. A present but empty array yields an
            // empty list.
            val arr = root.optJSONArray("announcements") ?: return null
            val out = mutableListOf<Announcement>()
            // Entries are dropped when they are not objects, have a blank id, or lack
            // enabled=true. Because enabled defaults to false, an entry without the flag is also
            // dropped.
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                if (!obj.optBoolean("enabled", false)) continue
                // Every kept entry is enabled, so the field is set to true directly. updatedAt
                // falls back to createdAt when empty. Blank position, button text and link become
                // null. maxShows is clamped so that -3 or a missing value both give 0.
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
            // The list keeps server order and may be empty.
            out
        } catch (error: CancellationException) {
            // Let cancellation propagate.
            throw error
        } catch (error: Exception) {
            // Any other failure collapses to null, the same value as an unsuccessful reply.
            null
        }
    }

    /** Fetch remote inbox messages. Returns null on failure. */
    suspend fun getInbox(
        base: String,
        studentId: String? = null
    ): List<MessageStore.AppMessage>? {
        // A blank base returns null before any header is built or any request is sent.
        if (base.isBlank()) return null
        // The encoded id goes into the query, but the raw studentId is passed to feedbackKey
        // below.
        val sid = studentId?.takeIf { it.isNotBlank() }?.let { URLEncoder.encode(it, "UTF-8") }
        val query = "?appId=$APP_ID" + if (sid != null) "&studentId=$sid" else ""
        // These headers are built outside the try, so anything thrown while computing the feedback
        // key reaches the caller instead of becoming null. The device token is added only when it
        // is non-blank.
        val headers = mutableMapOf(
            "X-Feedback-Key" to prefs.feedbackKey(base, studentId)
        )
        prefs.deviceToken?.takeIf(String::isNotBlank)?.let { headers["X-Device-Token"] = it }
        return try {
            val result = client.get(base, "/api/messages$query", headers)
            val root = result.json()
            // optBoolean without a default treats a missing "success" as false.
            if (!root.optBoolean("success")) return null
            val arr = root.optJSONArray("messages") ?: return null
            val out = mutableListOf<MessageStore.AppMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Remote ids get a "remote_" prefix, so server id "17" becomes "remote_17".
                // Entries with a blank id are skipped.
                val remoteId = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                // Skip entries that originate from announcements.
                if (obj.optString("source") == "announcement") continue
                // Each message arrives unread. A missing time becomes 0 and a blank extra becomes
                // null.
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
            // The result keeps server order and may be empty once announcement-sourced entries are
            // filtered out.
            out
        } catch (error: CancellationException) {
            // Cancellation is rethrown, as in getAnnouncements.
            throw error
        } catch (_: Exception) {
            // Other failures return null, the same as an unsuccessful reply.
            null
        }
    }

    /** Report how often an announcement has been shown. */
    suspend fun reportAnnouncementShown(
        base: String,
        id: String,
        count: Int
    ): Boolean {
        // Reports the caller-supplied count together with this device's id. The device-token
        // header is added whenever a stored token exists, even an empty one.
        return try {
            val payload = JSONObject()
                .put("announcementId", id)
                .put("installId", deviceInfo.deviceId)
                .put("count", count)
            val installToken = prefs.deviceToken
            val headers = installToken?.let { mapOf("X-Device-Token" to it) }.orEmpty()
            val result = client.send(base, "POST", "/api/announcements/report", payload, headers)
            val body = result.json()
            // The server code ANNOUNCEMENT_NOT_FOUND also yields true, so a report for an
            // announcement the server no longer has counts as handled.
            body.optBoolean("success") ||
                body.optString("code") == "ANNOUNCEMENT_NOT_FOUND"
        } catch (error: CancellationException) {
            // Let cancellation propagate.
            throw error
        } catch (error: Exception) {
            // Network or parse failures return false, the same as a rejected report.
            false
        }
    }

    /**
     * 服务端全局签到锁配置。
     */
    suspend fun getSigninLock(): SigninLockInfo? {
        // Takes no parameters and sends no headers; reads the global lock settings from the reply.
        return try {
            val r = client.get(endpoints.apiBase, "/api/signin-lock")
            val j = r.json()
            if (!j.optBoolean("success", false)) return null
            // Non-positive numbers are replaced by defaults. A version of 0 or -1 becomes 1, and a
            // graceDays of 0 becomes 7. enabled and graceMode default to true when missing, so an
            // empty reply that still has success=true gives a lock that is on with a 7-day grace.
            SigninLockInfo(
                version = j.optInt("version", 1).let { if (it <= 0) 1 else it },
                enabled = j.optBoolean("enabled", true),
                graceMode = j.optBoolean("graceMode", true),
                graceDays = j.optInt("graceDays", 7).let { if (it <= 0) 7 else it }
            )
        } catch (_: Exception) {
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
        // Uses the public dorm-sign endpoint on apiBase and sends no device token.
        // useDefaultPassword is passed as a flag alongside the password.
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("password", password)
                .put("useDefaultPassword", useDefaultPassword)
            val r = client.send(endpoints.apiBase, "POST", "/api/public/dorm-sign/login", body = body)
            val j = r.json()
            // The failure message falls back to text containing the HTTP status, for example "HTTP
            // 401", when the server sends none.
            if (!j.optBoolean("success", false)) {
                val msg = j.optString("message").ifBlank { "登录失败（HTTP ${r.status}）" }
                return DormSignActionResult(false, msg, meta = null, profile = null)
            }
            // The session token is stored only on success, only when persistSession is true and
            // only when it is non-empty. Otherwise any earlier stored session stays as it was.
            if (persistSession) {
                j.optString("sessionToken").takeIf { it.isNotEmpty() }?.let {
                    prefs.dormSignSessionToken = it
                }
            }
            // On success the meta and the raw profile object come from the same reply.
            DormSignActionResult(
                success = true,
                message = j.optString("message").ifBlank { "登录成功" },
                meta = metaOf(j),
                profile = j.optJSONObject("profile")
            )
        } catch (e: Exception) {
            // A null exception message is replaced by a connection-failed text.
            DormSignActionResult(false, "网络异常：${e.message ?: "连接失败"}", null, null)
        }
    }

    /**
     * Reads whether the student has a cloud dorm-sign account and, if so, that account's auto-sign
     * settings. The device token is sent as a header when one is stored.
     */
    suspend fun dormSignCloudState(studentId: String): DormSignCloudState {
        return try {
            val tok = prefs.deviceToken
            val headers = if (tok != null) mapOf("X-Device-Token" to tok) else emptyMap()
            val r = client.get(
                endpoints.apiBase,
                "/api/public/dorm-sign/cloud-state?studentId=${URLEncoder.encode(studentId, "UTF-8")}",
                headers
            )
            val j = r.json()
            // On failure hasAccount is reported as false and config as null, whatever the server
            // sent.
            if (!j.optBoolean("success", false)) {
                return DormSignCloudState(false, false, j.optString("message").ifBlank { "读取云端配置失败" }, null)
            }
            val hasAccount = j.optBoolean("hasAccount", false)
            val p = j.optJSONObject("profile")
            // The config is built only when the account exists and a profile object is present.
            // The sign window in it comes from the meta of this same reply.
            val cfg = if (hasAccount && p != null) cloudConfigOf(p, metaOf(j)) else null
            DormSignCloudState(true, hasAccount, j.optString("message"), cfg)
        } catch (e: Exception) {
            DormSignCloudState(false, false, "网络异常：${e.message ?: "连接失败"}", null)
        }
    }

    /**
     * Optional settings are written into the body only when supplied. A null or blank start time,
     * a null delay or a null notify flag leaves that key out, so the server sees only what the
     * caller set.
     */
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
            // The failure text includes the HTTP status when the server gives no message.
            if (!j.optBoolean("success", false)) {
                val msg = j.optString("message").ifBlank { "保存失败（HTTP ${r.status}）" }
                return DormSignActionResult(false, msg, null, null)
            }
            // Success returns the server's updated meta and profile, with a saved-settings text as
            // the default message.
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

    /**
     * A public read with no headers. It returns null both when the reply is unsuccessful and when
     * it has no meta object.
     */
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
        // The session header is added only when a non-empty dorm session token is stored. Without
        // one the request goes out with no session at all.
        return try {
            val headers = mutableMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            // The request body is an empty JSON object.
            val body = JSONObject()
            val r = client.send(
                endpoints.apiBase,
                "POST",
                "/api/public/dorm-sign/sign-now",
                body = body,
                headers = headers
            )
            val j = r.json()
            // meta, profile and the nested result are extracted whatever the outer success is. The
            // outcome of the sign itself lives in result and is read through signSuccess and
            // signMessage.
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


    /**
     * Sends all targets in one request, with the dorm session header when stored. Each target
     * becomes an object with its id, name, email and email code, in list order.
     */
    suspend fun proxyDormSign(
        targets: List<ProxySignTarget>,
    ): ProxySignOutcome {
        return try {
            val headers = linkedMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }
                ?.let { headers["x-dorm-sign-session"] = it }
            val arr = JSONArray()
            for (t in targets) {
                arr.put(
                    JSONObject()
                        .put("studentId", t.studentId)
                        .put("name", t.name)
                        .put("email", t.email)
                        .put("emailCode", t.emailCode),
                )
            }
            val body = JSONObject().put("targets", arr)
            // A 60 000 ms timeout (60 seconds) is passed explicitly for this request.
            val res = client.send(
                endpoints.apiBase, "POST", "/api/public/dorm-sign/proxy-sign", body, headers,
                timeoutMs = 60_000L,
            )
            val json = res.json()
            // On failure the per-target list is empty and the counts keep their default of 0.
            if (!json.optBoolean("success", false)) {
                return ProxySignOutcome(false, json.optString("message").ifEmpty { "代签失败" },
                    emptyList())
            }
            val data = json.optJSONObject("data")
            val resultsArr = data?.optJSONArray("results")
            val list = mutableListOf<ProxySignItem>()
            // A missing data object or results array gives zero iterations; non-object entries are
            // skipped.
            for (i in 0 until (resultsArr?.length() ?: 0)) {
                val o = resultsArr?.optJSONObject(i) ?: continue
                list += ProxySignItem(
                    o.optString("studentId"),
                    o.optString("name"),
                    o.optBoolean("success", false),
                    o.optString("message"),
                )
            }
            // total falls back to the parsed list size. With 3 results and no "total" key it is 3,
            // and with no data object it is 0. The success and fail counts are copied from the
            // server, not counted from the list.
            ProxySignOutcome(
                true,
                json.optString("message"),
                list,
                data?.optInt("total", list.size) ?: list.size,
                data?.optInt("success", 0) ?: 0,
                data?.optInt("fail", 0) ?: 0,
            )
        } catch (e: Exception) {
            ProxySignOutcome(false, "网络异常：${e.message}", emptyList())
        }
    }

    /**
     * 保存电信代签配置（带 x-dorm-sign-session 会话头）。
     * 成功返回 meta 与 profile，失败返回 null。
     */
    suspend fun saveDormSignProfile(
        autoSignEnabled: Boolean,
        email: String?,
        emailNotifyEnabled: Boolean,
        autoSignStartTime: String? = null,
        randomDelayMinutes: Int? = null,
        emailCode: String? = null,
    ): DormSignResult? {
        // Sends the whole profile, with the dorm session header when stored. email is passed to
        // put even when null. org.json removes a key that is put with null, so a null email leaves
        // the field out. The three optional fields are skipped explicitly below.
        return try {
            val headers = linkedMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            val body = JSONObject()
                .put("autoSignEnabled", autoSignEnabled)
                .put("email", email)
                .put("emailNotifyEnabled", emailNotifyEnabled)
            // null 不写入 body
            if (autoSignStartTime != null) body.put("autoSignStartTime", autoSignStartTime)
            if (randomDelayMinutes != null) body.put("randomDelayMinutes", randomDelayMinutes)
            if (emailCode != null) body.put("emailCode", emailCode)
            val res = client.send(
                endpoints.apiBase, "POST", "/api/public/dorm-sign/profile", body, headers,
            )
            val json = res.json()
            // Any unsuccessful reply gives null, as does a network failure, so callers see only
            // "saved" or "not saved".
            if (!json.optBoolean("success", false)) return null
            DormSignResult(metaOf(json), json.optJSONObject("profile"))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 退出当前电信代签会话。
     * 成功返回 true，并清空本地 session token；否则返回 false。
     */
    suspend fun logoutDormSign(): Boolean {
        // Posts an empty body with the current session header, if one is stored.
        return try {
            val headers = linkedMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            val res = client.send(
                endpoints.apiBase, "POST", "/api/public/dorm-sign/logout", JSONObject(), headers,
            )
            val ok = res.json().optBoolean("success", false)
            // The local session token is cleared only after the server confirms. On failure it
            // stays stored and the session header keeps being sent.
            if (ok) prefs.dormSignSessionToken = null
            ok
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 拉取当前用户的电信签到资料；失败返回 null。
     */
    suspend fun dormSignProfile(): DormSignResult? {
        // GET with the stored session header. Without a stored session the request still goes out,
        // and the server's reply decides the result.
        return try {
            val headers = linkedMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            val res = client.get(
                endpoints.apiBase, "/api/public/dorm-sign/profile", headers,
            )
            val json = res.json()
            if (!json.optBoolean("success", false)) return null
            DormSignResult(metaOf(json), json.optJSONObject("profile"))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 读取云端自动签到配置；无资料或失败返回 null。
     */
    suspend fun getCloudAutoSignConfig(): CloudAutoSignConfig? {
        // Two null cases: the profile request failed, or it succeeded without a profile object.
        // Both give null.
        val result = dormSignProfile() ?: return null
        val p = result.profile ?: return null
        return cloudConfigOf(p, result.meta)
    }

    /**
     * Builds the settings view from a profile object and the meta of the same reply. Text values
     * are trimmed, and empty ones become null. Times keep at most five characters, so "07:30:00"
     * becomes "07:30" and a shorter "7:5" is kept as is. randomDelayMinutes is null when the key
     * is missing, JSON null or negative, but 0 is kept. emailNotifyEnabled is null when missing or
     * JSON null. The window times are null when meta is missing or its value is blank. The two
     * password and runnable flags are null unless the key exists.
     */
    private fun cloudConfigOf(
        p: JSONObject,
        meta: DormSignMeta?,
    ): CloudAutoSignConfig = CloudAutoSignConfig(
        p.optBoolean("autoSignEnabled", false),
        // 截为 HH:MM
        p.optString("autoSignStartTime").trim().ifEmpty { null }
            ?.let { it.substring(0, minOf(5, it.length)) },
        // 缺省或负数均视为未设置
        if (p.isNull("randomDelayMinutes")) null
            else p.optInt("randomDelayMinutes").takeIf { it >= 0 },
        p.optString("email").trim().ifEmpty { null },
        if (p.isNull("emailNotifyEnabled")) null
            else p.optBoolean("emailNotifyEnabled"),
        // 签到时间窗取自同一响应的 meta
        if (meta?.signWindowStart.isNullOrBlank()) null
            else meta!!.signWindowStart?.trim()?.let { it.substring(0, minOf(5, it.length)) },
        if (meta?.signWindowEnd.isNullOrBlank()) null
            else meta!!.signWindowEnd?.trim()?.let { it.substring(0, minOf(5, it.length)) },
        // 最近一次签到结果
        p.optString("lastSignStatus").trim().ifEmpty { null },
        p.optString("lastSignMessage").trim().ifEmpty { null },
        p.optString("lastSignSuccessAt").trim().ifEmpty { null },
        if (p.has("hasPasswordHash")) p.optBoolean("hasPasswordHash") else null,
        if (p.has("cloudRunnable")) p.optBoolean("cloudRunnable") else null,
    )


    // 宿舍签到
    suspend fun sendDormEmailCode(email: String): FeedbackResult {
        // Sends the email in the body, with a session header when a non-empty token is stored.
        // Both success and message come straight from the JSON.
        return try {
            val sessionToken = prefs.getDormSignSessionToken()?.takeIf { it.isNotEmpty() }
            val headers = mutableMapOf<String, String>()
            if (sessionToken != null) headers["x-dorm-sign-session"] = sessionToken
            val body = JSONObject().put("email", email)
            val response = client.send(endpoints.getApiBase(), "POST", "/api/public/dorm-sign/email/send-code", body = body, headers = headers)
            val json = response.json()
            FeedbackResult(json.optBoolean("success", false), json.optString("message"))
        } catch (e: Exception) {
            // A failure still returns a FeedbackResult, never null, with the network-error text.
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }

    /**
     * Posts an empty JSON body. The unbind target comes from the session header, not from any
     * parameter.
     */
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
        // On success the whole reply object is returned unparsed; otherwise null. studentId is
        // placed into the query as given.
        return try {
            val response = client.get(endpoints.getApiBase(), "/api/public/dorm-sign/proxy-quota?studentId=$studentId")
            val json = response.json()
            if (json.optBoolean("success", false)) json else null
        } catch (e: Exception) { null }
    }

    suspend fun getProxyTargetsStatus(studentId: String, targets: List<String>): org.json.JSONArray? {
        // An empty target list returns null without a request.
        if (targets.isEmpty()) return null
        return try {
            // Only the first 10 targets are sent, joined by commas, so with 12 ids the last two
            // are left out of this request. The "items" array is returned as is, or null when the
            // reply is unsuccessful or has no items.
            val json = client.get(endpoints.getApiBase(), "/api/public/dorm-sign/proxy-targets-status?studentId=$studentId&targets=${targets.take(10).joinToString(",")}").json()
            if (json.optBoolean("success", false)) json.optJSONArray("items") else null
        } catch (e: Exception) { null }
    }


    /**
     * Returns null when the reply has no "meta" object. signWindowStart defaults to an empty
     * string, while signWindowEnd becomes null when empty. The retry numbers default to 0.
     */
    private fun metaOf(j: JSONObject): DormSignMeta? {
        val m = j.optJSONObject("meta") ?: return null
        // defaultPasswordEnabled is true whenever the trimmed default password is non-empty, even
        // if the server flag says false. The flag alone can also turn it on.
        val defaultPwd = m.optString("defaultPassword").trim()
        return DormSignMeta(
            signWindowStart = m.optString("signWindowStart"),
            signWindowEnd = m.optString("signWindowEnd").ifEmpty { null },
            autoRetryMinutes = m.optInt("autoRetryMinutes", 0),
            autoRetryMaxAttempts = m.optInt("autoRetryMaxAttempts", 0),
            defaultPasswordLabel = m.optString("defaultPasswordLabel"),
            defaultPasswordEnabled = defaultPwd.isNotEmpty() || m.optBoolean("defaultPasswordEnabled", false),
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
        // Sent as a multipart form. A null studentId or contact goes out as an empty field, and
        // images are attached as file parts.
        return try {
            val form = mapOf(
                "studentId" to (studentId ?: ""),
                "deviceId" to deviceInfo.getDeviceId(),
                "content" to content,
                "contact" to (contact ?: "")
            )
            val apiBase = endpoints.getApiBase()
            // The feedback key is derived from apiBase and the stored user's student id, not from
            // the studentId argument, so the two can differ.
            val feedbackHeaders = mapOf("X-Feedback-Key" to prefs.feedbackKey(apiBase, prefs.getUser()?.studentId))
            val response = client.postMultipart(apiBase, "/api/feedback", form, images, headers = feedbackHeaders)
            val json = response.json()
            // The new item's id is returned only when the server sends a non-empty one.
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
        // Same form and header scheme as submitFeedback, posted to the unbind path. A null target
        // or content is sent as an empty field.
        return try {
            val form = mapOf(
                "studentId" to studentId,
                "deviceId" to deviceInfo.getDeviceId(),
                "targetStudentId" to (targetStudentId ?: ""),
                "content" to (content ?: "")
            )
            val apiBase = endpoints.getApiBase()
            val feedbackHeaders = mapOf("X-Feedback-Key" to prefs.feedbackKey(apiBase, prefs.getUser()?.studentId))
            // As in submitFeedback, the X-Feedback-Key uses the stored user's id rather than the
            // studentId argument.
            val response = client.postMultipart(apiBase, "/api/feedback/unbind", form, images, headers = feedbackHeaders)
            val json = response.json()
            FeedbackResult(json.optBoolean("success", false), json.optString("message"), id = json.optString("id").takeIf { it.isNotEmpty() })
        } catch (e: Exception) {
            FeedbackResult(false, "网络异常：${e.message}")
        }
    }


    /**
     * Sends the donation record as JSON with a fixed source field. A null or blank studentId
     * leaves that key out. Any failure returns false.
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
            if (!studentId.isNullOrBlank()) body.put("studentId", studentId)
            val resp = client.send(endpoints.getApiBase(), "POST", "/api/donate/report", body)
            resp.json().optBoolean("success", false)
        } catch (_: Exception) { false }
    }

    suspend fun pullAppSettings(localValues: JSONObject? = null): AppSettingsPullResult {
        // An empty base returns reason "offline" with no request. Other failures return reason
        // "error", and success leaves reason null.
        if (endpoints.getApiBase().isEmpty()) return AppSettingsPullResult(false, JSONObject(), emptyList(), "offline")
        return try {
            val path = buildString {
                // Local values go into the query as URL-encoded JSON, and only when the object is
                // non-empty. For example {"a":1} becomes %7B%22a%22%3A1%7D.
                append("/api/app-settings?installId=").append(deviceInfo.getDeviceId())
                if (localValues != null && localValues.length() > 0) {
                    append("&values=").append(URLEncoder.encode(localValues.toString(), "UTF-8"))
                }
            }
            val deviceToken = prefs.getDeviceToken()
            // The device token header is sent when a token is stored, even an empty one.
            val tokenHeader = if (deviceToken != null) mapOf("X-Device-Token" to deviceToken) else emptyMap()
            val resp = client.get(endpoints.getApiBase(), path, tokenHeader)
            val json = resp.json()
            if (!json.optBoolean("success", false)) {
                return AppSettingsPullResult(false, JSONObject(), emptyList(), "error")
            }
            val locked = mutableListOf<String>()
            val lockedArr = json.optJSONArray("locked")
            // Each locked entry is read as a string, and non-string entries become text through
            // optString. A missing array gives an empty list.
            if (lockedArr != null) for (i in 0 until lockedArr.length()) locked.add(lockedArr.optString(i))
            // A successful reply without a settings object still yields ok=true with an empty
            // object.
            val settings = json.optJSONObject("settings") ?: JSONObject()
            AppSettingsPullResult(true, settings, locked)
        } catch (_: Exception) { AppSettingsPullResult(false, JSONObject(), emptyList(), "error") }
    }

    /**
     * Returns the server's command sequence number. A failure, an unsuccessful reply and a missing
     * seq all give 0, so 0 cannot be told apart from a real zero.
     */
    suspend fun getSyncCommandSeq(): Long {
        return try {
            val resp = client.get(endpoints.getApiBase(), "/api/sync-command?appId=campus-assistant")
            val json = resp.json()
            if (json.optBoolean("success", false)) json.optLong("seq", 0L) else 0L
        } catch (_: Exception) { 0L }
    }

    suspend fun getClientTasks(studentId: String?): List<ClientTask> {
        return try {
            val path = buildString {
                // The device id is always in the query. The studentId is appended as given, and
                // only when non-empty.
                append("/api/client-tasks?appId=campus-assistant&deviceId=").append(deviceInfo.getDeviceId())
                if (!studentId.isNullOrEmpty()) append("&studentId=").append(studentId)
            }
            val resp = client.get(endpoints.getApiBase(), path)
            val json = resp.json()
            // Both failure and "no tasks" return an empty list; this function never returns null.
            if (!json.optBoolean("success", false)) return emptyList()
            val arr = json.optJSONArray("tasks") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val t = arr.optJSONObject(i) ?: return@mapNotNull null
                // Empty optional strings become null. Tasks with an empty id are dropped by the
                // filter after mapping, together with non-object entries.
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

    /**
     * Missing studentId and device token are sent as empty strings. result defaults to "ok".
     */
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
        // Empty input returns false with no request.
        if (studentId.isEmpty() || realName.isEmpty()) return false
        // Rejected locally, with no request: the placeholder literal, any all-digit value such as
        // "12345", and anything over 20 characters. A 20-character name still passes.
        if (realName == "同学" || realName.matches(Regex("^\\d+$")) || realName.length > 20) return false
        return try {
            val body = JSONObject()
                .put("studentId", studentId)
                .put("realName", realName)
                .put("deviceId", deviceInfo.getDeviceId())
                .put("deviceToken", prefs.getDeviceToken() ?: "")
            // Returns the server's success flag, or false on any failure.
            val resp = client.send(endpoints.getApiBase(), "POST", "/api/user/report-name", body)
            resp.json().optBoolean("success", false)
        } catch (_: Exception) { false }
    }


    // Share-link lookup, plus several small result and record types nested in the class.

    /** Fetches the share card for this app. Returns null on any failure. */
    suspend fun getShareLinks(): ShareLinks? { return try {
        // A single GET with a fixed app id in the query. Each null return below marks a different
        // missing piece.
        val base = endpoints.getApiBase()
        val result = client.get(base, "/api/public/share-links?appId=campus-assistant")
        val json = result.json()
        if (!json.optBoolean("success", false)) return null
        val data = json.optJSONObject("data") ?: return null
        val arr = data.optJSONArray("links") ?: return null
        // Entries with an empty url are discarded; other missing fields become empty strings.
        val links = (0 until arr.length()).mapNotNull { i ->
            val item = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = item.optString("url")
            if (url.isEmpty()) {
                null
            } else {
                ShareLink(
                    id = item.optString("id"),
                    label = item.optString("label"),
                    url = url,
                    password = item.optString("password"),
                    note = item.optString("note"),
                )
            }
        }
        // With no usable link the whole share card is null. primaryUrl falls back to the first
        // kept link's url when the server leaves it empty.
        if (links.isEmpty()) {
            null
        } else {
            ShareLinks(
                appId = data.optString("appId", "campus-assistant"),
                appName = data.optString("appName"),
                title = data.optString("title"),
                text = data.optString("text"),
                primaryUrl = data.optString("primaryUrl").ifEmpty { links.first().url },
                links = links,
            )
        }
    } catch (_: Exception) {
        null
    } }

    /**
     * Announcements built by getAnnouncements all have enabled set to true and maxShows at 0 or
     * above.
     */
    data class Announcement(
        val id: String,
        val title: String,
        val content: String,
        val enabled: Boolean,
        val force: Boolean,
        val position: String?,
        val buttonText: String?,
        val updatedAt: String,
        val buttonHref: String? = null,
        val maxShows: Int = 0
    )

    /**
     * reason is null on success, "offline" when no base is set, and "error" on any other failure.
     */
    data class AppSettingsPullResult(
        val ok: Boolean,
        val settings: JSONObject,
        val locked: List<String>,
        val reason: String? = null
    )

    /**
     * Shared by registerDeviceStudent and autoLogin. realName is null unless the server returned a
     * non-empty name.
     */
    data class AutoLoginResult(
        val success: Boolean,
        val message: String,
        val realName: String? = null
    )

    /**
     * Built by getClientTasks, which drops entries whose id is empty. The optional fields are null
     * when the server sent empty strings.
     */
    data class ClientTask(
        val id: String,
        val type: String,
        val scope: String,
        val clearTarget: String?,
        val note: String?,
        val createdAt: String?
    )

    // Nested data holders for cloud auto-sign settings, dorm sign actions, cloud sign state
    // and dorm sign metadata.

    data class CloudAutoSignConfig(
        val autoSignEnabled: Boolean,
        val autoSignStartTime: String?,
        val randomDelayMinutes: Int?,
        val email: String?,
        val emailNotifyEnabled: Boolean?,
        val windowStart: String?,
        val windowEnd: String?,
        val lastSignStatus: String? = null,
        val lastSignMessage: String? = null,
        val lastSignSuccessAt: String? = null,
        val hasPasswordHash: Boolean? = null,
        val cloudRunnable: Boolean? = null
    )

    /**
     * Built by metaOf. signWindowStart may be empty but never null, while signWindowEnd is null
     * when empty.
     */
    data class DormSignMeta(
        val signWindowStart: String,
        val signWindowEnd: String?,
        val autoRetryMinutes: Int,
        val autoRetryMaxAttempts: Int,
        val defaultPasswordLabel: String,
        val defaultPasswordEnabled: Boolean,
        val defaultPassword: String,
        val smtpConfigured: Boolean
    )

    /**
     * On failure, meta and profile are null and message carries the server or network-error text.
     */
    data class DormSignActionResult(
        val success: Boolean,
        val message: String,
        val meta: DormSignMeta?,
        val profile: JSONObject?
    )

    /**
     * config is set only when success and hasAccount are both true and a profile object was
     * present.
     */
    data class DormSignCloudState(
        val success: Boolean,
        val hasAccount: Boolean,
        val message: String,
        val config: CloudAutoSignConfig?
    )


    /**
     * Mirrors the login reply. Only deviceToken also ends up stored in prefs, and only on success.
     */
    data class LoginResult(
        val success: Boolean,
        val message: String,
        val deviceToken: String? = null,
        val realName: String? = null,
        val code: String? = null,
        val boundStudentId: String? = null
    )

    /**
     * blocked stays false on network failure.
     */
    data class HeartbeatResult(
        val success: Boolean,
        val blocked: Boolean,
        val message: String,
        val serverBase: String
    )

    /**
     * id is filled only by the feedback and unbind submissions.
     */
    data class FeedbackResult(
        val success: Boolean,
        val message: String,
        val id: String? = null
    )

    /**
     * One row per target from the proxy-sign reply.
     */
    data class ProxySignItem(
        val studentId: String,
        val name: String = "",
        val success: Boolean = false,
        val message: String = ""
    )

    /**
     * successCount and failCount are copied from the server's totals rather than counted from
     * results.
     */
    data class ProxySignOutcome(
        val success: Boolean,
        val message: String,
        val results: List<ProxySignItem>,
        val total: Int = 0,
        val successCount: Int = 0,
        val failCount: Int = 0
    )

    /**
     * Returned only on success by saveDormSignProfile and dormSignProfile; profile can still be
     * null.
     */
    data class DormSignResult(
        val meta: DormSignMeta?,
        val profile: JSONObject?
    )

    /**
     * success reflects the outer request, while the sign outcome is inside result.
     */
    data class DormSignSignNowResult(
        val success: Boolean,
        val message: String,
        val result: JSONObject?,
        val meta: DormSignMeta?,
        val profile: JSONObject?
    ) {
        // False when there is no result object or the result has no success flag.
        val signSuccess: Boolean get() = result?.optBoolean("success", false) ?: false
        // Falls back to the outer message when the result carries no message of its own.
        val signMessage: String get() = result?.optString("message")?.ifEmpty { null } ?: message
    }


    // Nested data holder types used for proxy sign-in, share links, sign-in lock state and version checks.

    data class ProxySignTarget(
        val studentId: String,
        val name: String = "",
        val email: String = "",
        val emailCode: String = ""
    )

    /**
     * Only links with a non-empty url are built by getShareLinks.
     */
    data class ShareLink(
        val id: String,
        val label: String,
        val url: String,
        val password: String,
        val note: String
    )

    /**
     * links is non-empty whenever this is returned by getShareLinks.
     */
    data class ShareLinks(
        val appId: String,
        val appName: String,
        val title: String,
        val text: String,
        val primaryUrl: String,
        val links: List<ShareLink>
    )

    /**
     * version and graceDays are positive when built by getSigninLock.
     */
    data class SigninLockInfo(
        val version: Int,
        val enabled: Boolean,
        val graceMode: Boolean,
        val graceDays: Int
    )

    /**
     * success is true in every instance built by getVersion, because failures return null instead.
     */
    data class VersionInfo(
        val success: Boolean,
        val versionCode: Int,
        val versionName: String,
        val forceUpdate: Boolean,
        val title: String,
        val message: String,
        val updateUrl: String
    )

    // ─── Dorm sign email screen actions ───────────────────────
    // Each change is applied on top of the current profile and saved whole; message is null when
    // the server gave none, so the screen falls back to its own text.

    data class DormSignUpdateResult(val success: Boolean, val message: String?)

    /**
     * Makes two requests: it reads the current profile, then saves it back with only the auto-sign
     * flag changed, keeping the email and notify flag. Start time and delay are not sent. On
     * success the message is null, and on failure too when a profile was read.
     */
    suspend fun dormSignUpdateAutoSign(context: Context, enabled: Boolean): DormSignUpdateResult {
        val p = dormSignProfile()?.profile ?: return DormSignUpdateResult(false, "请先登录宿舍签到")
        val saved = saveDormSignProfile(enabled, p.optString("email").ifEmpty { null }, p.optBoolean("emailNotifyEnabled"))
        return DormSignUpdateResult(saved != null, null)
    }

    suspend fun dormSignUpdateEmail(context: Context, enabled: Boolean, email: String): DormSignUpdateResult {
        // Checked before any request, so turning notifications on with a blank email gives a
        // failure at once.
        if (enabled && email.isBlank()) return DormSignUpdateResult(false, "请先填写通知邮箱")
        val p = dormSignProfile()?.profile ?: return DormSignUpdateResult(false, "请先登录宿舍签到")
        // A blank email is passed as null, which leaves the email key out of the saved body. The
        // auto-sign flag is preserved from the fetched profile.
        val saved = saveDormSignProfile(p.optBoolean("autoSignEnabled"), email.ifBlank { null }, enabled)
        return DormSignUpdateResult(saved != null, if (saved == null) "更新失败（更换邮箱需先验证）" else null)
    }

    /** 测试邮件：向该邮箱发一封验证码邮件。 */
    suspend fun dormSignMailTest(context: Context, email: String): DormSignUpdateResult {
        // Sends a verification-code email through sendDormEmailCode. An empty server message
        // becomes null so the screen uses its own text.
        val r = sendDormEmailCode(email)
        return DormSignUpdateResult(r.success, r.message.ifEmpty { null })
    }

    suspend fun dormSignNow(context: Context): DormSignUpdateResult {
        // Reports the nested sign outcome through signSuccess and signMessage, not the outer
        // request flag. If the request failed with no result, signMessage falls back to the outer
        // error text.
        val r = dormSignSignNow()
        return DormSignUpdateResult(r.signSuccess, r.signMessage.ifEmpty { null })
    }

    /**
     * APP_ID is the default for heartbeat and the app id in the announcement and inbox queries.
     * VERSION_APP_ID is used only by getVersion.
     */
    companion object {
        const val APP_ID = "campus-assistant"
        const val VERSION_APP_ID = "hydrogen-schedule"
    }
}
