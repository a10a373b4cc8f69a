/*
 * Converts points summaries and points-log results to JSON strings for the local cache, and back
 * again. Each decode returns null when the payload cannot be parsed, so a corrupt cache entry
 * reads like a missing one. Fields missing from a parsed object fall back to false, 0 or an empty
 * string rather than failing.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.PointsApi
import org.json.JSONArray
import org.json.JSONObject

/** 积分数据本地缓存的 JSON 编解码。 */
object PointsCacheCodec {

    /**
     * A null email or invite code is written as JSON null, so the key stays present and
     * decodeSummary can map it back with isNull.
     */
    fun encodeSummary(s: PointsApi.Summary): String = JSONObject()
        .put("ok", s.ok)
        .put("balance", s.balance)
        .put("streakDays", s.streakDays)
        .put("checkedInToday", s.checkedInToday)
        .put("emailBound", s.emailBound)
        .put("email", s.email ?: JSONObject.NULL)
        .put("inviteCode", s.inviteCode ?: JSONObject.NULL)
        .put("invited", s.invited)
        .put("adWatchedToday", s.adWatchedToday)
        .put("adDailyLimit", s.adDailyLimit)
        .put("message", s.message)
        .put("emailBindRewarded", s.emailBindRewarded)
        .put("exempt", s.exempt)
        .put("unlimited", s.unlimited)
        .toString()

    fun decodeSummary(payload: String): PointsApi.Summary? = try {
        val o = JSONObject(payload)
        // isNull is true for both an explicit JSON null and an absent key, so either becomes
        // Kotlin null for email and inviteCode.
        PointsApi.Summary(
            ok = o.optBoolean("ok", false),
            balance = o.optInt("balance", 0),
            streakDays = o.optInt("streakDays", 0),
            checkedInToday = o.optBoolean("checkedInToday", false),
            emailBound = o.optBoolean("emailBound", false),
            email = if (o.isNull("email")) null else o.optString("email"),
            inviteCode = if (o.isNull("inviteCode")) null else o.optString("inviteCode"),
            invited = o.optInt("invited", 0),
            adWatchedToday = o.optInt("adWatchedToday", 0),
            adDailyLimit = o.optInt("adDailyLimit", 0),
            message = o.optString("message"),
            emailBindRewarded = o.optBoolean("emailBindRewarded", false),
            exempt = o.optBoolean("exempt", false),
            unlimited = o.optBoolean("unlimited", false)
        )
    } catch (_: Exception) {
        null
    }

    fun encodeLogs(r: PointsApi.LogsResult): String = JSONObject()
        .put("ok", r.ok)
        .put("message", r.message)
        .put(
            "logs",
            JSONArray().apply {
                // Logs are written in list order, and decodeLogs reads them back in the same
                // order.
                r.logs.forEach { log ->
                    put(
                        JSONObject()
                            .put("id", log.id)
                            .put("createdAt", log.createdAt)
                            .put("type", log.type)
                            .put("amount", log.amount)
                            .put("balanceAfter", log.balanceAfter)
                            .put("detail", log.detail)
                    )
                }
            }
        )
        .toString()

    fun decodeLogs(payload: String): PointsApi.LogsResult? = try {
        val o = JSONObject(payload)
        // A payload without a logs array still decodes, with an empty list.
        val arr = o.optJSONArray("logs") ?: JSONArray()
        val logs = buildList {
            for (i in 0 until arr.length()) {
                // Non-object items are dropped instead of failing the whole decode.
                val item = arr.optJSONObject(i) ?: continue
                add(
                    PointsApi.PointsLog(
                        id = item.optString("id"),
                        createdAt = item.optString("createdAt"),
                        type = item.optString("type"),
                        amount = item.optInt("amount", 0),
                        balanceAfter = item.optInt("balanceAfter", 0),
                        detail = item.optString("detail")
                    )
                )
            }
        }
        // Field names here and in encodeLogs must match for a round trip to keep ok and message.
        PointsApi.LogsResult(o.optBoolean("ok", false), o.optString("message"), logs)
    } catch (_: Exception) {
        null
    }
}
