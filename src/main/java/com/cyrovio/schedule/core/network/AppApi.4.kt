package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONArray
import org.json.JSONObject

class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val prefs: AppPreferences,
) {

    suspend fun proxyDormSign(
        targets: List<ProxySignTarget>,
    ): ProxySignOutcome {
        return try {
            val headers = linkedMapOf<String, String>()
            // An empty stored token is treated like no token, so the session header is only sent
            // when it has content.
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
            val res = client.send(
                endpoints.apiBase, "POST", "/api/public/dorm-sign/proxy-sign", body, headers,
                timeoutMs = 60_000L,
            )
            val json = res.json()
            // A missing "success" field counts as failure; a blank server message falls back to
            // the fixed Chinese text.
            if (!json.optBoolean("success", false)) {
                return ProxySignOutcome(false, json.optString("message").ifEmpty { "代签失败" },
                    emptyList())
            }
            val data = json.optJSONObject("data")
            val resultsArr = data?.optJSONArray("results")
            val list = mutableListOf<ProxySignItem>()
            for (i in 0 until (resultsArr?.length() ?: 0)) {
                // Entries in "results" that are not objects are skipped, so the list can be
                // shorter than the array.
                val o = resultsArr?.optJSONObject(i) ?: continue
                list += ProxySignItem(
                    o.optString("studentId"),
                    o.optString("name"),
                    o.optBoolean("success", false),
                    o.optString("message"),
                )
            }
            // Counts are taken from the server rather than recomputed from the list; only "total"
            // falls back to the parsed item count, while success and fail default to 0.
            ProxySignOutcome(
                true,
                json.optString("message"),
                list,
                data?.optInt("total", list.size) ?: list.size,
                data?.optInt("success", 0) ?: 0,
                data?.optInt("fail", 0) ?: 0,
            )
        } catch (e: Exception) {
            // Any exception ends as a failed outcome with an empty list, so callers never see the
            // throw.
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
        return try {
            val headers = linkedMapOf<String, String>()
            prefs.dormSignSessionToken?.takeIf { it.isNotEmpty() }?.let {
                headers["x-dorm-sign-session"] = it
            }
            // org.json drops a key when put with null, so a null email is left out of the body
            // like the optional fields below.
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
            if (!json.optBoolean("success", false)) return null
            // The profile can still be null on success; callers must check it.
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
        return try {
            val res = client.send(
                endpoints.apiBase, "POST", "/api/public/dorm-sign/logout", JSONObject(),
            )
            val ok = res.json().optBoolean("success", false)
            // The local token is kept if logout fails or throws.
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
        // A failed request and a missing profile both give null and cannot be told apart.
        val result = dormSignProfile() ?: return null
        val p = result.profile ?: return null
        return cloudConfigOf(p, result.meta)
    }

    /**
     * Times longer than five characters are cut, e.g. "08:30:00" becomes "08:30". The two flags at
     * the end use has(), so a key present as JSON null gives false, not null.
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
}
