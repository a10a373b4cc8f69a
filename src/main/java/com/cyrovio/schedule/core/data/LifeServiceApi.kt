/*
 * Wraps two separate HTTP backends for campus life services: a payment platform reached by form
 * POSTs that carry a persisted cookie string, and a laundry backend authenticated by a stored
 * token. Payment calls flow through postFormJson, then postForm, then client.raw, and every
 * response's Set-Cookie headers are merged into cookieJar and written to preferences. login and
 * ensureSession rebuild that session from the stored account and password. Each platform call
 * reads the JSON Code field and throws ApiException carrying the message and that code when it is
 * not 0; ensureSession and electricityFailureOf later classify on that status.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.network.ApiResult
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.core.storage.SecureStore
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject

/**
 * 生活服务接入层
 *
 * 覆盖两个彼此独立的后端：
 * - 校园支付平台（pay.ahut.edu.cn）：账号密码登录（Cookie 复用会话）+
 *   一卡通余额 / 宿舍电费 / 订单 / 交易明细
 * - 洗衣机小程序（userapi.qiekj.com，Token 鉴权）
 */
class LifeServiceApi(
    private val client: ApiClient,
    private val prefs: AppPreferences,
) {
    /**
     * Account and password are kept through this SecureStore over the same prefs. The cookie jar
     * and the washing token are stored with plain prefs.getString and putString instead.
     */
    private val secure = SecureStore(prefs)

    /** 校园支付平台账号；与密码一起用于自动恢复登录会话。 */
    var lifeAccount: String
        get() = secure.get(KEY_LIFE_ACCOUNT) ?: ""
        set(value) = secure.put(KEY_LIFE_ACCOUNT, value)

    /**
     * Holds the plain password; it is encrypted only when a request is built, by encryptPassword.
     * An absent value reads as "", which ensureSession treats as having no credentials.
     */
    var lifePassword: String
        get() = secure.get(KEY_LIFE_PASSWORD) ?: ""
        set(value) = secure.put(KEY_LIFE_PASSWORD, value)

    /**
     * In-memory session cookies as one "name=value; name=value" string, loaded once when the
     * object is built. Every change is mirrored to KEY_LIFE_COOKIE, either by saveLifeCookie or by
     * clearLifeSession.
     */
    private var cookieJar: String = prefs.getString(KEY_LIFE_COOKIE).orEmpty()

    /** 是否曾保存过一卡通会话；不保证服务端仍有效。 */
    fun hasLifeCookie(): Boolean = cookieJar.isNotEmpty()

    /**
     * Full sign-out. It drops both the cookies and the stored credentials, so ensureSession can no
     * longer log in again by itself.
     */
    fun clearLifeCookie() {
        clearLifeSession()
        lifeAccount = ""
        lifePassword = ""
    }

    /**
     * Drops only the cookies and keeps the credentials, so a later ensureSession(force = true) can
     * still log in again.
     */
    private fun clearLifeSession() {
        cookieJar = ""
        prefs.remove(KEY_LIFE_COOKIE)
    }

    private fun saveLifeCookie() = prefs.putString(KEY_LIFE_COOKIE, cookieJar)

    /**
     * Reports whether a usable session is believed to exist. Without force, an empty jar returns
     * false at once, with no login attempt. Otherwise it probes with fetchYKTInfo: success returns
     * true, and so does any error other than an ApiException whose status is CODE_UNAUTHORIZED, so
     * a timeout keeps the cookies. Only that status, or force = true, falls through to a fresh
     * login with the stored credentials.
     */
    suspend fun ensureSession(force: Boolean = false): Boolean {
        if (!force) {
            if (cookieJar.isEmpty()) return false
            try {
                fetchYKTInfo()
                return true
            } catch (error: Exception) {
                // 只有明确的未登录才重新登录，其他错误保留现有会话
                if (error !is ApiException || error.status != CODE_UNAUTHORIZED) return true
            }
        }

        val account = lifeAccount
        val password = lifePassword
        // Without both credentials a new login is impossible, so the stale cookies are removed as
        // well.
        if (account.isEmpty() || password.isEmpty()) {
            clearLifeSession()
            return false
        }
        // Every login failure, including NEED_CAPTCHA, is swallowed here. It is reported as false
        // after the cookies are cleared.
        return try {
            login(account, password)
            true
        } catch (_: Exception) {
            clearLifeSession()
            false
        }
    }

    /** 洗衣机小程序 Token（抓包获取）。 */
    var washingToken: String
        get() = prefs.getString(KEY_WASHING_TOKEN).orEmpty()
        set(value) = prefs.putString(KEY_WASHING_TOKEN, value)

    fun hasWashingToken(): Boolean = washingToken.isNotEmpty()

    /** 登录校园支付平台。成功后保存账号密码，会话 Cookie 持久化。 */
    suspend fun login(account: String, password: String) {
        // 先拿一次登录页建立会话 Cookie（忽略失败）
        cookieJar = ""
        // The jar is emptied just before this line, so cookies from the login page start a clean
        // session. A failure of this GET is ignored, and the POST's own Set-Cookie headers can
        // still supply the session.
        runCatching { getPage("/Account/Login") }
        val encryptedPwd = encryptPassword(password)
        val data = postFormJson(
            "/Account/LoginService",
            mapOf("username" to account, "pwd" to encryptedPwd),
        )
        // A body without Code reads as -1 and therefore counts as a failure. A message mentioning
        // a captcha becomes NEED_CAPTCHA with no status, so callers can switch to fetchLifeCaptcha
        // and loginWithCaptcha.
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            if (msg.contains("验证码") || msg.contains("captcha", ignoreCase = true)) {
                throw ApiException("NEED_CAPTCHA")
            }
            throw ApiException(msg.ifEmpty { "登录失败" }, code)
        }
        // Credentials are stored only after Code 0, so a rejected password never overwrites the
        // saved one.
        lifeAccount = account
        lifePassword = password
    }

    /** 获取登录验证码（返回 data:image/jpeg;base64,... 字符串）。 */
    suspend fun fetchLifeCaptcha(): String {
        // The millisecond timestamp makes each captcha URL different.
        val timestamp = System.currentTimeMillis()
        val url = "${payBase()}/Account/VerifyCode?t=$timestamp"
        val result = client.rawBytes(
            url = url,
            method = "GET",
            headers = buildHeaders(
                mapOf(
                    "Accept" to "image/webp,image/apng,image/*,*/*;q=0.8",
                    "Referer" to "${payBase()}/Account/Login",
                ),
            ),
        )
        // Cookies from the captcha response are merged into the jar. This ties the image to the
        // session that loginWithCaptcha then posts with.
        setCookieFromHeaders(result.headers)
        // The bytes are always labelled image/jpeg, whatever format the server actually sent.
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(result.bytes)
    }

    /** 带验证码重新登录。 */
    suspend fun loginWithCaptcha(account: String, password: String, captchaCode: String) {
        // Unlike login, this neither empties cookieJar nor fetches the login page. It reuses the
        // cookies that fetchLifeCaptcha collected, and it does no captcha detection on failure.
        val encryptedPwd = encryptPassword(password)
        val data = postFormJson(
            "/Account/LoginService",
            mapOf("username" to account, "pwd" to encryptedPwd, "vcode" to captchaCode),
        )
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            throw ApiException(msg.ifEmpty { "登录失败" }, code)
        }
        lifeAccount = account
        lifePassword = password
    }

    /** 查询一卡通信息（余额 + 待领取）。 */
    suspend fun fetchYKTInfo(): YktInfo {
        // This also serves as ensureSession's probe. On failure its ApiException status is the
        // platform Code, for example 10001 when the login has expired.
        val data = postFormJson("/Charge/GetYKTChargeInfoService", emptyMap())
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            throw ApiException(msg.ifEmpty { "查询一卡通失败" }, code)
        }
        // A missing Data object yields zero amounts and empty strings rather than an error.
        val d = data.optJSONObject("Data") ?: JSONObject()
        return YktInfo(
            balance = d.optDouble("Balance", 0.0),
            ungetBalance = d.optDouble("UngetBalance", 0.0),
            name = d.optString("ChargeTargetName"),
            account = d.optString("ChargeUser"),
        )
    }

    data class YktInfo(
        val balance: Double,
        val ungetBalance: Double,
        val name: String,
        val account: String,
    )

    // ---------- 楼栋 ----------

    /** 拉取楼栋列表，非强制刷新时先读本地缓存。 */
    suspend fun fetchBuildings(campus: String, force: Boolean = false): List<Building> {
        /**
         * The cache is separate per campus and holds the raw JSON array text from the server.
         */
        val cacheKey = "life_buildings_cache_$campus"
        if (!force) {
            // The cached list is used only if it parses and is non-empty. A corrupt or empty cache
            // falls through to the network.
            prefs.getString(cacheKey)?.let { cached ->
                runCatching { parseBuildings(JSONArray(cached)) }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }?.let { return it }
            }
        }
        val data = postFormJson("/Charge/GetAHUTLDSelectService", mapOf("xiaoqu" to campus))
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            throw ApiException(msg.ifEmpty { "获取楼栋失败" }, code)
        }
        /**
         * A response without Data returns an empty list, and nothing is cached.
         */
        val arr = data.optJSONArray("Data") ?: return emptyList()
        /**
         * Only non-empty results are cached, so an empty answer is never served from the cache
         * later.
         */
        return parseBuildings(arr).also { if (it.isNotEmpty()) prefs.putString(cacheKey, arr.toString()) }
    }

    data class Building(val id: String, val name: String)

    /**
     * Entries that are not objects are skipped. A missing Id or Name becomes "".
     */
    private fun parseBuildings(arr: JSONArray): List<Building> {
        val out = mutableListOf<Building>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out.add(Building(id = obj.optString("Id"), name = obj.optString("Name")))
        }
        return out
    }

    // ---------- 电费 ----------

    data class ElectricityInfo(
        val campus: String,
        val floorName: String,
        val room: String,
        val type: String,
        val allAmp: Double,
        val usedAmp: Double,
        val remainAmp: Double,
    )

    /**
     * Coarse categories that callers can branch on without parsing message text.
     */
    enum class ElectricityFailure { ROOM_NOT_FOUND, UNAUTHORIZED, REQUEST_FAILED }

    /**
     * Only an ApiException whose status is -2 or 10001 gets a specific category. Every other
     * Throwable, including an ApiException with any other status, becomes REQUEST_FAILED.
     */
    fun electricityFailureOf(error: Throwable): ElectricityFailure = when ((error as? ApiException)?.status) {
        CODE_ROOM_NOT_FOUND -> ElectricityFailure.ROOM_NOT_FOUND
        CODE_UNAUTHORIZED -> ElectricityFailure.UNAUTHORIZED
        else -> ElectricityFailure.REQUEST_FAILED
    }

    /**
     * For example, code -2 with Msg "x" gives "查不到该房间：x", and a blank Msg drops the suffix. Other
     * codes use Msg or, if it is blank, a text naming the code, such as 5 giving "查询电费失败（平台返回码
     * 5）".
     */
    private fun electricityErrorText(code: Int, msg: String): String = when (code) {
        CODE_ROOM_NOT_FOUND -> "查不到该房间" + (msg.takeIf { it.isNotBlank() }?.let { "：$it" } ?: "")
        CODE_UNAUTHORIZED -> "登录状态已过期，请重新登录校园支付平台"
        else -> msg.ifBlank { "查询电费失败（平台返回码 $code）" }
    }

    /** 查询电量或空调。type 为 "K" 时按空调显示，否则按房间显示。 */
    suspend fun fetchElectricity(
        campus: String,
        building: Building,
        room: String,
        type: String,
    ): ElectricityInfo {
        // This call waits at most 8000 ms for a read, shorter than postForm's 10000 ms default.
        val data = postFormJson(
            "/Charge/GetIMS_AHUTService",
            mapOf(
                "xiaoqu" to campus,
                "ld_Name" to building.name,
                "ld_Id" to building.id,
                "Room_No" to room,
                "etype" to type,
            ),
            readTimeoutMs = 8000L,
        )
        val code = data.optInt("Code", -1)
        // The platform code is kept as status so that electricityFailureOf can classify the error
        // later.
        if (code != 0) {
            throw ApiException(
                message = electricityErrorText(code, data.optString("Msg")),
                status = code,
            )
        }
        val d = data.optJSONObject("Data") ?: JSONObject()
        // Only campus "NewS" gets the east-campus label, and any other value is shown as the main
        // campus. In the same way, type "K" shows as air conditioning and anything else as a room.
        return ElectricityInfo(
            campus = if (campus == "NewS") "东校区" else "本部校区",
            floorName = building.name,
            room = room,
            type = if (type == "K") "空调" else "房间",
            allAmp = d.optDouble("AllAmp", 0.0),
            usedAmp = d.optDouble("UsedAmp", 0.0),
            remainAmp = d.optDouble("RemainAmp", 0.0),
        )
    }

    // ---------- 订单 / 交易 ----------

    data class OrderListResult(val total: Int, val items: List<OrderItem>)

    data class OrderItem(
        val feeItemName: String,
        val intervalName: String,
        val lAmt: Double,
        val amt: Double,
        val cAmt: Double,
        val dAmt: Double,
        val isFirstPay: Boolean,
    )

    /** 订单列表；orderType 为空时不按类型过滤。 */
    suspend fun fetchOrderList(orderType: String = ""): OrderListResult {
        /**
         * Asks for a single page, index 0 with size 1000. The result holds only what that page
         * returns, while total is whatever the server reports.
         */
        val data = postFormJson(
            "/FE/OrderListService",
            mapOf(
                "pageIndex" to "0",
                "pageSize" to "1000",
                "orderType" to orderType,
                "feeOrderGroupCode" to "",
            ),
        )
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            throw ApiException(msg.ifEmpty { "查询订单失败" }, code)
        }
        val d = data.optJSONObject("Data") ?: JSONObject()
        val rows = d.optJSONArray("Rows") ?: JSONArray()
        val items = mutableListOf<OrderItem>()
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            items.add(
                OrderItem(
                    feeItemName = o.optString("FeeItemName"),
                    intervalName = o.optString("IntervalName"),
                    lAmt = o.optDouble("LAmt", 0.0),
                    amt = o.optDouble("Amt", 0.0),
                    cAmt = o.optDouble("CAmt", 0.0),
                    dAmt = o.optDouble("DAmt", 0.0),
                    isFirstPay = o.optBoolean("IsFirstPay", false),
                ),
            )
        }
        /**
         * total comes from Data.Total and defaults to 0, independent of items.size.
         */
        return OrderListResult(d.optInt("Total", 0), items)
    }

    data class TransactionItem(
        val dateStr: String,
        val tradeAmt: Double,
        val tradeAmt2: String,
        val tradeTitle: String,
        val orderNo: String,
        val orderDate: String,
    )

    /** 交易明细。 */
    suspend fun fetchTransactions(pageIndex: Int = 1, pageSize: Int = 20): List<TransactionItem> {
        /**
         * Index and size are sent as given. The default page index here is 1, whereas
         * fetchOrderList sends 0.
         */
        val data = postFormJson(
            "/UPay/GetTransactionService",
            mapOf("pageIndex" to pageIndex.toString(), "pageSize" to pageSize.toString()),
        )
        val code = data.optInt("Code", -1)
        if (code != 0) {
            val msg = data.optString("Msg")
            throw ApiException(msg.ifEmpty { "查询交易明细失败" }, code)
        }
        /**
         * A missing Data array yields an empty list rather than an error.
         */
        val arr = data.optJSONArray("Data") ?: return emptyList()
        val items = mutableListOf<TransactionItem>()
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            items.add(
                TransactionItem(
                    dateStr = t.optString("DateStr"),
                    tradeAmt = t.optDouble("TradeAmt", 0.0),
                    tradeAmt2 = t.optString("TradeAmt2"),
                    tradeTitle = t.optString("TradeTitle"),
                    orderNo = t.optString("OrderNo"),
                    orderDate = t.optString("OrderDate"),
                ),
            )
        }
        return items
    }

    // ---------- 洗衣机 ----------

    enum class MachineType(val id: String) {
        /**
         * Each id is the machineTypeId value sent to the laundry backend.
         */
        WASHING("00"), SHOE("01"), DRYER("02");
        companion object {
            /**
             * Matching is case-insensitive on the enum name, and unknown text falls back to
             * WASHING. For example, "dryer" gives DRYER and "x" gives WASHING.
             */
            fun of(value: String): MachineType =
                entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: WASHING
        }
    }

    data class WashingShop(val id: String, val name: String)

    data class MachineItem(
        val goodsId: Int,
        val goodsName: String,
        val deviceWorkStatus: Int,
        val isReserve: Int,
        val endUseTimeValue: String,
        val shopId: String,
        val shopName: String,
    )

    /**
     * Queries every shop, or only the one whose id equals shopId, so an unknown id yields an empty
     * list. It reads 20 machines per page. Any request error or missing data object silently ends
     * that shop's paging, so results can be partial. A missing token also ends up here, as an
     * empty list rather than a thrown error.
     */
    suspend fun fetchMachineList(type: MachineType, shopId: String? = null): List<MachineItem> {
        val targetShops = if (shopId != null) WASHING_SHOPS.filter { it.id == shopId } else WASHING_SHOPS
        val list = mutableListOf<MachineItem>()
        for (shop in targetShops) {
            var page = 1
            while (true) {
                val data = try {
                    qiekjPost(
                        "/appointNew/near/newMachines",
                        mapOf(
                            "goodsPage" to page.toString(),
                            "pageSize" to "20",
                            "shopId" to shop.id,
                            "machineTypeId" to type.id,
                            "orgId" to "0",
                        ),
                    )
                } catch (_: Exception) {
                    break
                }
                val dataObj = data.optJSONObject("data") ?: break
                val rows = dataObj.optJSONArray("items") ?: JSONArray()
                for (i in 0 until rows.length()) {
                    val o = rows.optJSONObject(i) ?: continue
                    list.add(
                        MachineItem(
                            goodsId = o.optInt("goodsId"),
                            goodsName = o.optString("goodsName"),
                            deviceWorkStatus = o.optInt("deviceWorkStatus"),
                            isReserve = o.optInt("isReserve"),
                            endUseTimeValue = o.optString("endUseTimeValue"),
                            shopId = shop.id,
                            shopName = shop.name,
                        ),
                    )
                }
                // Paging continues only while a page is full and the server's goodsPage exceeds
                // the current page. For example, page 1 with 20 rows and goodsPage 3 moves on to
                // page 2; 19 rows, or goodsPage 1, stops. A missing goodsPage defaults to page,
                // which also stops.
                val goodsPage = dataObj.optInt("goodsPage", page)
                if (rows.length() >= 20 && page < goodsPage) page++ else break
            }
        }
        return list
    }

    /** 调用洗衣机后端。 */
    private suspend fun qiekjPost(path: String, data: Map<String, String>): JSONObject {
        // This guard throws before any network call is made.
        if (washingToken.isEmpty()) {
            throw ApiException("请先设置洗衣机 Token（在抓包工具中获取）")
        }
        // The caller's map is copied before the token is added. The token then travels both in the
        // form body and in the Authorization header.
        val params = data.toMutableMap()
        params["token"] = washingToken
        // Only values are URL-encoded, not keys; postForm builds its body the same way.
        val body = params.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val url = qiekjBase() + path
        // Fixed client headers go with every request, and the timestamp is taken fresh for each
        // call.
        val headers = mapOf(
            "Authorization" to washingToken,
            "Version" to "1.128.0",
            "channel" to "android_app",
            "phoneBrand" to "Xiaomi",
            "timestamp" to System.currentTimeMillis().toString(),
            "sign" to "0".repeat(64),
            "User-Agent" to "okhttp/4.12.0",
        )
        val result = client.raw(
            urlString = url,
            method = "POST",
            headers = headers,
            body = body,
            contentType = "application/x-www-form-urlencoded;charset=UTF-8",
        )
        // A body that is not JSON becomes a generic error, and the HTTP status is not reported.
        val json = try {
            JSONObject(result.body)
        } catch (_: Exception) {
            throw ApiException("洗衣机服务返回异常")
        }
        // This backend uses lowercase code and msg fields. A code of 401, or a message mentioning
        // login or token, is reported as an expired token. These exceptions carry no status.
        val code = json.optInt("code", -1)
        if (code != 0) {
            val msg = json.optString("msg")
            if (code == 401 || msg.contains("登录") || msg.contains("token", ignoreCase = true)) {
                throw ApiException("Token 已过期，请重新抓包获取")
            }
            throw ApiException(msg.ifEmpty { "查询失败" })
        }
        return json
    }

    // ---------- Cookie / 上下文构建 ----------

    private fun buildHeaders(extra: Map<String, String>, withoutCookie: Boolean = false): Map<String, String> {
        // Browser-like defaults are set first, and the Cookie header is added only when the jar is
        // non-empty and not suppressed. extra is applied last, so it overrides the defaults;
        // fetchLifeCaptcha's image Accept replaces the JSON one this way.
        val base = mutableMapOf(
            "User-Agent" to UA,
            "Accept" to "application/json, text/javascript, */*; q=0.01",
            "Accept-Language" to "zh-CN,zh;q=0.9",
            "X-Requested-With" to "XMLHttpRequest",
        )
        if (!withoutCookie && cookieJar.isNotEmpty()) base["Cookie"] = cookieJar
        base.putAll(extra)
        return base
    }

    private suspend fun postForm(
        path: String,
        data: Map<String, String>,
        shouldSaveCookie: Boolean = true,
        readTimeoutMs: Long = 10000L,
    ): ApiResult {
        // Every path is resolved against the configurable base, and Origin and Referer point at
        // that same base.
        val url = payBase() + path
        val extra = buildHeaders(
            mapOf(
                "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                "Origin" to payBase(),
                "Referer" to "${payBase()}/",
            ),
        )
        val body = data.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val result = client.raw(
            urlString = url,
            method = "POST",
            headers = extra,
            body = body,
            contentType = "application/x-www-form-urlencoded; charset=UTF-8",
            readTimeoutMs = readTimeoutMs,
        )
        // By default, cookies from every response are merged into the jar, so the session stays
        // current after any call.
        if (shouldSaveCookie) setCookieFromHeaders(result.headers)
        return result
    }

    /**
     * A body that is not JSON, such as an HTML page, becomes an ApiException naming the HTTP
     * status. It is built without a platform code.
     */
    private suspend fun postFormJson(
        path: String,
        data: Map<String, String>,
        shouldSaveCookie: Boolean = true,
        readTimeoutMs: Long = 10000L,
    ): JSONObject {
        val result = postForm(path, data, shouldSaveCookie, readTimeoutMs)
        return try {
            JSONObject(result.body)
        } catch (_: Exception) {
            throw ApiException("校园支付平台返回异常（HTTP ${result.status}）")
        }
    }

    /**
     * GET responses always merge their cookies, because there is no opt-out flag here.
     */
    private suspend fun getPage(path: String): ApiResult {
        val url = payBase() + path
        val extra = buildHeaders(
            mapOf(
                "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                "Referer" to "${payBase()}/",
            ),
        )
        val result = client.raw(urlString = url, method = "GET", headers = extra)
        setCookieFromHeaders(result.headers)
        return result
    }

    /**
     * Merges cookies by name. The jar is split on "; " into an insertion-ordered map, and each
     * Set-Cookie header adds only its first segment, before any ';', so attributes such as Path
     * are dropped. For example, jar "a=1; b=2" with headers "b=3; Path=/" and "c=4" gives "a=1;
     * b=3; c=4". With no Set-Cookie header it returns early and writes nothing.
     */
    private fun setCookieFromHeaders(headers: Map<String, List<String>>) {
        val setCookies = headers.filter { it.key.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
        if (setCookies.isEmpty()) return
        val pairs = cookieJar.split("; ").filter { it.isNotBlank() && it.substringBefore("=").isNotEmpty() }.associateBy({ it.substringBefore("=") }, { it }).toMutableMap()
        for (cookie in setCookies) {
            val kv = cookie.split(";").firstOrNull()?.trim() ?: continue
            if (kv.contains("=") && kv.substringBefore("=").isNotEmpty()) pairs[kv.substringBefore("=")] = kv
        }
        cookieJar = pairs.values.joinToString("; ")
        saveLifeCookie()
    }

    /** RSA 加密密码（公钥硬编码）。 */
    private fun encryptPassword(pwd: String): String {
        // The password is first Base64-encoded as UTF-8. That ASCII text is then encrypted with
        // RSA and PKCS#1 v1.5 padding, and the ciphertext is returned as Base64. The key is parsed
        // from X.509 DER on every call.
        val b64Pwd = Base64.getEncoder().encodeToString(pwd.toByteArray(Charsets.UTF_8))
        val pubKeyBytes = Base64.getDecoder().decode(RSA_PUBLIC_KEY)
        val kf = KeyFactory.getInstance("RSA")
        val publicKey = kf.generatePublic(X509EncodedKeySpec(pubKeyBytes))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encrypted = cipher.doFinal(b64Pwd.toByteArray(Charsets.US_ASCII))
        return Base64.getEncoder().encodeToString(encrypted)
    }

    /**
     * Uses standard form encoding, so a space becomes '+' and non-ASCII text becomes %-escaped
     * UTF-8.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    // Both addresses come from settings ([KEY_PAY_BASE_URL], [KEY_WASHING_BASE_URL]); unset, the real hosts.
    private fun payBase() = prefs.getString(KEY_PAY_BASE_URL).orEmpty().ifBlank { BASE_URL }.trimEnd('/')
    /**
     * Trailing slashes are trimmed so that paths starting with '/' join without doubling. A blank
     * setting falls back to the built-in host.
     */
    private fun qiekjBase() = prefs.getString(KEY_WASHING_BASE_URL).orEmpty().ifBlank { QIEKJ_BASE_URL }.trimEnd('/')

    companion object {
        // 校园支付平台（登录 + 一卡通 + 电费 + 订单 / 交易）
        const val BASE_URL = "https://pay.ahut.edu.cn"
        // These are compared against the platform's Code field, not against HTTP statuses.
        const val CODE_UNAUTHORIZED = 10001 // 登录已过期
        const val CODE_ROOM_NOT_FOUND = -2  // 房间不存在（电费）
        const val QIEKJ_BASE_URL = "https://userapi.qiekj.com"

        // RSA 公钥
        const val RSA_PUBLIC_KEY =
            "MIIBITANBgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQBwpjFh5e65q6X/L3aRYGLsD2+jvGlzcQ/gwyeZSx/vvbLKf/OcqoUxWst6I8FVfChflFKrWpz2K9GWTeE+be1FSD83abG0TXE6xL7UX6+gbkU+1KfcbZjI8KOx4NJkY2+NG8CQ0g/MrEnYs1lA2j5b84byjPrLycoDg5Ia6yIpad5xFmRLJkwCZB4HdhvpPxDvrR6QtIhz5Q0qM2dSdXeMO11FidTZ9C3bARZ+CqysBTr77Z2NaOhUwSBvvZt/jpbkErSe9Fbv5efH7mVK+w9qPU/zYkUHKFzd1LVlbm1UQMeKCLwHtMyxMHugiOORT7J1hCFeVfU1/UlmSdEFNFK/AgMBAAE="

        // Preference keys; the account and password keys are used through SecureStore, and the
        // others through prefs directly.
        const val KEY_PAY_BASE_URL = "life_pay_base_url"
        const val KEY_WASHING_BASE_URL = "life_washing_base_url"
        const val KEY_LIFE_COOKIE = "life_cookie_jar"
        const val KEY_LIFE_ACCOUNT = "life_account"
        const val KEY_LIFE_PASSWORD = "life_password"
        const val KEY_WASHING_TOKEN = "washing_token"
        const val KEY_BUILDINGS_CACHE = "life_buildings_cache"

        // Sent as the User-Agent on every payment-platform request by way of buildHeaders.
        const val UA =
            "Mozilla/5.0 (Linux; Android 14; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        // 洗衣机门店
        val WASHING_SHOPS = listOf(
            WashingShop("S201811061210180000000158", "安徽工业大学1"),
            WashingShop("202504261243550000014940905126", "安徽工业大学研究生洗衣房"),
            WashingShop("S201811111518320000094337", "安徽工业大学"),
            WashingShop("202605040008490000013837919062", "安工大G栋"),
        )
    }
}
