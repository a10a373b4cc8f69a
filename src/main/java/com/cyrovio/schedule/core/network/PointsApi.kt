/*
 * Wraps the server's points endpoints under endpoints.apiBase: sign-in, email binding, invites,
 * point spending, the points log and a heartbeat. Every public suspend method builds a GET query
 * or a JSON body carrying installId, sends it through ApiClient, and reads the JSON reply with
 * org.json opt* defaults into an immutable result data class. Any exception during send or parse
 * is caught and becomes a result with ok = false and a message prefixed with 网络异常. The class holds
 * no mutable state, so calls are independent and need no particular order.
 */
package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * 积分相关接口（/api/points/...），每个请求都带上本机 installId。
 * 请求失败时不抛异常，而是返回 ok = false 且带“网络异常”提示的结果。
 */
class PointsApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
) {
    /**
     * Snapshot of the account from summary(); counters default to 0 and flags to false when the
     * server omits them, and email and inviteCode become null when missing or empty.
     */
    data class Summary(
        val ok: Boolean,
        val balance: Int,
        val streakDays: Int,
        val checkedInToday: Boolean,
        val emailBound: Boolean,
        val email: String?,
        val inviteCode: String?,
        val invited: Int,
        val adWatchedToday: Int,
        val adDailyLimit: Int,
        val message: String,
        val emailBindRewarded: Boolean = false,
        val exempt: Boolean = false,
        val unlimited: Boolean = false,
    )

    /**
     * One entry of the check-in bonuses array; days and bonus each fall back to 0 when the key is
     * absent.
     */
    data class Bonus(val days: Int, val bonus: Int)

    /**
     * httpStatus holds the real response code even when ok is false, and -1 only when the request
     * threw, so callers can tell a server refusal from a failed connection.
     */
    data class CheckinResult(
        val ok: Boolean,
        val message: String,
        val gained: Int,
        val balance: Int,
        val streakDays: Int,
        val bonuses: List<Bonus>,
        val checkedInToday: Boolean,
        val httpStatus: Int,
    )

    /**
     * Shared by bindEmail and unbindEmail; for an unbind, alreadyBound is always false and gained
     * is always 0.
     */
    data class EmailBindResult(
        val ok: Boolean,
        val message: String,
        val email: String?,
        val alreadyBound: Boolean,
        val gained: Int,
        val balance: Int,
        val httpStatus: Int,
    )

    /**
     * cooldownSeconds is 60 when a parsed reply lacks the key, but 0 after an exception.
     */
    data class EmailCodeResult(
        val ok: Boolean,
        val message: String,
        val email: String?,
        val cooldownSeconds: Int,
        val httpStatus: Int,
    )

    /**
     * Has no httpStatus, because inviteCode() never checks the response code.
     */
    data class InviteCodeResult(
        val ok: Boolean,
        val message: String,
        val inviteCode: String?,
    )

    data class InviteBindResult(
        val ok: Boolean,
        val message: String,
        val inviteCode: String?,
        val inviterInstallId: String?,
        val gained: Int,
        val inviterGained: Int,
        val balance: Int,
        val httpStatus: Int,
    )

    /**
     * Text fields come from optString, so a missing key yields an empty string here rather than
     * null.
     */
    data class PointsLog(
        val id: String,
        val createdAt: String,
        val type: String,
        val amount: Int,
        val balanceAfter: Int,
        val detail: String,
    )

    /**
     * logs is empty when the call fails or the reply has no logs array.
     */
    data class LogsResult(
        val ok: Boolean,
        val message: String,
        val logs: List<PointsLog>,
    )

    /**
     * unlimited is parsed only from a successful reply and stays false on an exception.
     */
    data class ConsumeResult(
        val ok: Boolean,
        val message: String,
        val cost: Int,
        val feature: String,
        val balance: Int,
        val required: Int,
        val httpStatus: Int,
        val unlimited: Boolean = false,
    )

    data class PointsHeartbeatResult(
        val ok: Boolean,
        val message: String,
        val heartbeatCount: Int,
        val lastHeartbeatAt: String?,
    )

    /**
     * A getter, not a stored value: deviceInfo.getDeviceId() is called again on every access, so
     * each request uses whatever id the device reports at that moment.
     */
    private val installId: String get() = deviceInfo.getDeviceId()

    suspend fun summary(): Summary {
        // Unlike the POST methods, this GET ignores the HTTP status; ok depends only on the
        // success flag in the body.
        return try {
            val response = client.get(
                baseUrl = endpoints.apiBase,
                path = "/api/points/summary?installId=$installId",
            )
            val json = response.json()
            // takeIf turns an empty email or inviteCode string into null, so callers test for null
            // instead of blank text.
            Summary(
                ok = json.optBoolean("success", false),
                balance = json.optInt("balance", 0),
                streakDays = json.optInt("streakDays", 0),
                checkedInToday = json.optBoolean("checkedInToday", false),
                emailBound = json.optBoolean("emailBound", false),
                email = json.optString("email").takeIf { it.isNotEmpty() },
                inviteCode = json.optString("inviteCode").takeIf { it.isNotEmpty() },
                invited = json.optInt("invited", 0),
                adWatchedToday = json.optInt("adWatchedToday", 0),
                adDailyLimit = json.optInt("adDailyLimit", 0),
                message = json.optString("message"),
                emailBindRewarded = json.optBoolean("emailBindRewarded", false),
                exempt = json.optBoolean("exempt", false),
                unlimited = json.optBoolean("unlimited", false),
            )
        } catch (error: Exception) {
            // The fallback leaves emailBindRewarded, exempt and unlimited at their false defaults;
            // if the exception has no message, the template prints null after the prefix.
            Summary(
                ok = false,
                balance = 0,
                streakDays = 0,
                checkedInToday = false,
                emailBound = false,
                email = null,
                inviteCode = null,
                invited = 0,
                adWatchedToday = 0,
                adDailyLimit = 0,
                message = "网络异常：${error.message}",
            )
        }
    }

    suspend fun checkin(): CheckinResult {
        return try {
            // Check-in sends only the installId; the server decides whether today already counts.
            val body = JSONObject().put("installId", installId)
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/checkin",
                body = body,
            )
            val json = response.json()
            // ok needs both a status below 400 and success true: a 409 reply with success true
            // gives false, as does a 200 reply with no success key. The other fields are still
            // read from the body, so an error reply's message reaches the caller.
            CheckinResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                gained = json.optInt("gained", 0),
                balance = json.optInt("balance", 0),
                streakDays = json.optInt("streakDays", 0),
                bonuses = parseBonuses(json.optJSONArray("bonuses")),
                checkedInToday = json.optBoolean("checkedInToday", false),
                httpStatus = response.status,
            )
        } catch (error: Exception) {
            // httpStatus -1 marks that no usable response arrived; counts are zeroed rather than
            // carried over.
            CheckinResult(
                ok = false,
                message = "网络异常：${error.message}",
                gained = 0,
                balance = 0,
                streakDays = 0,
                bonuses = emptyList(),
                checkedInToday = false,
                httpStatus = -1,
            )
        }
    }

    /**
     * POST /api/points/email-bind；studentId 与 code 为空白时不放进请求体。
     */
    suspend fun bindEmail(email: String, studentId: String? = null, code: String? = null): EmailBindResult {
        return try {
            // put returns the same JSONObject, so the chain and the apply block all fill one body;
            // email is sent exactly as passed, with no trimming or checks here.
            val body = JSONObject().put("installId", installId).put("email", email).apply {
                studentId?.takeIf { it.isNotBlank() }?.let { put("studentId", it) }
                code?.takeIf { it.isNotBlank() }?.let { put("code", it) }
            }
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/email-bind",
                body = body,
            )
            val json = response.json()
            // email is taken from the reply, not from the argument, and becomes null when the
            // server returns none.
            EmailBindResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                email = json.optString("email").takeIf { it.isNotEmpty() },
                alreadyBound = json.optBoolean("alreadyBound", false),
                gained = json.optInt("gained", 0),
                balance = json.optInt("balance", 0),
                httpStatus = response.status,
            )
        } catch (error: Exception) {
            EmailBindResult(
                ok = false,
                message = "网络异常：${error.message}",
                email = null,
                alreadyBound = false,
                gained = 0,
                balance = 0,
                httpStatus = -1,
            )
        }
    }

    /**
     * Same body shape as bindEmail but never carries a code, only the optional non-blank
     * studentId.
     */
    suspend fun sendEmailCode(email: String, studentId: String? = null): EmailCodeResult {
        return try {
            val body = JSONObject().put("installId", installId).put("email", email).apply {
                studentId?.takeIf { it.isNotBlank() }?.let { put("studentId", it) }
            }
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/email-bind/send-code",
                body = body,
            )
            val json = response.json()
            // With no cooldownSeconds in a parsed reply the result reports 60, even when ok is
            // false.
            EmailCodeResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                email = json.optString("email").takeIf { it.isNotEmpty() },
                cooldownSeconds = json.optInt("cooldownSeconds", 60),
                httpStatus = response.status,
            )
        } catch (error: Exception) {
            EmailCodeResult(
                ok = false,
                message = "网络异常：${error.message}",
                email = null,
                cooldownSeconds = 0,
                httpStatus = -1,
            )
        }
    }

    /**
     * Body is the installId plus an optional non-blank studentId; no email is sent.
     */
    suspend fun unbindEmail(studentId: String? = null): EmailBindResult {
        return try {
            val body = JSONObject().put("installId", installId).apply {
                studentId?.takeIf { it.isNotBlank() }?.let { put("studentId", it) }
            }
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/email-unbind",
                body = body,
            )
            val json = response.json()
            // alreadyBound and gained are fixed because an unbind grants nothing; only balance and
            // any email come from the server.
            EmailBindResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                email = json.optString("email").takeIf { it.isNotEmpty() },
                alreadyBound = false,
                gained = 0,
                balance = json.optInt("balance", 0),
                httpStatus = response.status,
            )
        } catch (error: Exception) {
            EmailBindResult(
                ok = false,
                message = "网络异常：${error.message}",
                email = null,
                alreadyBound = false,
                gained = 0,
                balance = 0,
                httpStatus = -1,
            )
        }
    }

    /**
     * A GET like summary(): ok comes only from the success flag, whatever the status code.
     */
    suspend fun inviteCode(): InviteCodeResult {
        return try {
            val response = client.get(
                baseUrl = endpoints.apiBase,
                path = "/api/points/invite-code?installId=$installId",
            )
            val json = response.json()
            InviteCodeResult(
                ok = json.optBoolean("success", false),
                message = json.optString("message"),
                inviteCode = json.optString("inviteCode").takeIf { it.isNotEmpty() },
            )
        } catch (error: Exception) {
            InviteCodeResult(ok = false, message = "网络异常：${error.message}", inviteCode = null)
        }
    }

    /**
     * The invite code is forwarded unchanged; blank or malformed codes are left for the server to
     * reject.
     */
    suspend fun bindInvite(code: String): InviteBindResult {
        return try {
            val body = JSONObject().put("installId", installId).put("inviteCode", code)
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/invite-bind",
                body = body,
            )
            val json = response.json()
            // Both the caller's gain and the inviter's gain are reported; inviterInstallId is null
            // when the server sends an empty or missing value.
            InviteBindResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                inviteCode = json.optString("inviteCode").takeIf { it.isNotEmpty() },
                inviterInstallId = json.optString("inviterInstallId").takeIf { it.isNotEmpty() },
                gained = json.optInt("gained", 0),
                inviterGained = json.optInt("inviterGained", 0),
                balance = json.optInt("balance", 0),
                httpStatus = response.status,
            )
        } catch (error: Exception) {
            InviteBindResult(
                ok = false,
                message = "网络异常：${error.message}",
                inviteCode = null,
                inviterInstallId = null,
                gained = 0,
                inviterGained = 0,
                balance = 0,
                httpStatus = -1,
            )
        }
    }

    /**
     * feature names what to pay for; the cost is decided by the server and reported back in cost.
     */
    suspend fun consume(feature: String): ConsumeResult {
        return try {
            val body = JSONObject().put("installId", installId).put("feature", feature)
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/consume",
                body = body,
            )
            val json = response.json()
            // feature prefers the server's echo and falls back to the argument through ifEmpty:
            // consume("export") with no feature key in the reply gives feature "export".
            ConsumeResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                cost = json.optInt("cost", 0),
                feature = json.optString("feature").ifEmpty { feature },
                balance = json.optInt("balance", 0),
                required = json.optInt("required", 0),
                httpStatus = response.status,
                unlimited = json.optBoolean("unlimited", false),
            )
        } catch (error: Exception) {
            // Keeps the requested feature even on failure, so the caller still knows which action
            // could not be paid for.
            ConsumeResult(
                ok = false,
                message = "网络异常：${error.message}",
                cost = 0,
                feature = feature,
                balance = 0,
                required = 0,
                httpStatus = -1,
            )
        }
    }

    /**
     * limit is written into the query as given, 50 by default; no range check happens here.
     */
    suspend fun logs(limit: Int = 50): LogsResult {
        return try {
            val response = client.get(
                baseUrl = endpoints.apiBase,
                path = "/api/points/logs?installId=$installId&limit=$limit",
            )
            val json = response.json()
            // A reply without a logs array leaves the list empty but can still be ok if success is
            // true.
            val arr = json.optJSONArray("logs")
            val logs = mutableListOf<PointsLog>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so [obj, 5, obj] yields two
                    // logs; order follows the array.
                    val item = arr.optJSONObject(i) ?: continue
                    logs.add(
                        PointsLog(
                            id = item.optString("id"),
                            createdAt = item.optString("createdAt"),
                            type = item.optString("type"),
                            amount = item.optInt("amount", 0),
                            balanceAfter = item.optInt("balanceAfter", 0),
                            detail = item.optString("detail"),
                        )
                    )
                }
            }
            // As with the other GET calls, the status code plays no part in ok.
            LogsResult(
                ok = json.optBoolean("success", false),
                message = json.optString("message"),
                logs = logs,
            )
        } catch (error: Exception) {
            LogsResult(ok = false, message = "网络异常：${error.message}", logs = emptyList())
        }
    }

    /**
     * Sends only the installId; the reply tells how many heartbeats the server has counted.
     */
    suspend fun pointsHeartbeat(): PointsHeartbeatResult {
        return try {
            val body = JSONObject().put("installId", installId)
            val response = client.send(
                baseUrl = endpoints.apiBase,
                method = "POST",
                path = "/api/points/heartbeat",
                body = body,
            )
            val json = response.json()
            // lastHeartbeatAt is kept as the server's raw string, or null when empty or missing.
            PointsHeartbeatResult(
                ok = response.status < 400 && json.optBoolean("success", false),
                message = json.optString("message"),
                heartbeatCount = json.optInt("heartbeatCount", 0),
                lastHeartbeatAt = json.optString("lastHeartbeatAt").takeIf { it.isNotEmpty() },
            )
        } catch (error: Exception) {
            PointsHeartbeatResult(
                ok = false,
                message = "网络异常：${error.message}",
                heartbeatCount = 0,
                lastHeartbeatAt = null,
            )
        }
    }

    /**
     * Reads the bonuses array from a check-in reply; a null array gives an empty list, non-object
     * entries are skipped, and array order is kept.
     */
    private fun parseBonuses(arr: JSONArray?): List<Bonus> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Bonus>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out.add(Bonus(days = obj.optInt("days", 0), bonus = obj.optInt("bonus", 0)))
        }
        return out
    }
}
