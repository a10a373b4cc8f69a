/*
 * Wraps the campus marketplace HTTP endpoints and turns their JSON replies into immutable Kotlin
 * result objects. Every request resolves its host through baseUrl() and, where it needs to, reads
 * the signed-in student from AppPreferences. Some calls send that student in the body, others in
 * an X-Student-Id header. Each public call catches exceptions and returns a result with
 * success=false instead of throwing, so callers only inspect the returned object. Post and comment
 * JSON always goes through parsePost and parseComment, which give fixed defaults for missing keys.
 */
package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class MarketplaceApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val deviceInfo: DeviceInfo,
    private val prefs: AppPreferences,
) {
    /**
     * Falls back to a fixed host when the configured base is blank, and strips trailing slashes so
     * that the paths appended later, which all begin with "/", never produce a double slash.
     */
    private fun baseUrl(): String = endpoints.apiBase.ifBlank { "http://203.0.113.10:8080" }.trimEnd('/')

    /** /uploads/marketplace/ 下的图片改走缓存主机，其余返回 null */
    private fun jpCacheImageUrl(pathOrUrl: String): String? {
        // Only paths that start with the marketplace upload prefix are redirected; full URLs and
        // other paths yield null, so fetchBytes goes straight to resolveImageUrl.
        val s = pathOrUrl.trim()
        if (s.startsWith("/uploads/marketplace/")) return "http://203.0.113.11$s"
        return null
    }

    /**
     * Absolute http(s) URLs pass through unchanged; anything else is treated as a server path,
     * e.g. "uploads/a.jpg" becomes baseUrl() + "/uploads/a.jpg".
     */
    fun resolveImageUrl(pathOrUrl: String): String {
        val s = pathOrUrl.trim()
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        val path = if (s.startsWith("/")) s else "/$s"
        return "${baseUrl()}$path"
    }

    suspend fun fetchBytes(pathOrUrl: String): ByteArray? {
        // The cache host is tried first, and its bytes are used only if there are more than 64 of
        // them; an exception or a short body falls through to the normal server URL instead of
        // failing.
        jpCacheImageUrl(pathOrUrl)?.let { url ->
            runCatching { client.rawBytes(url).bytes }.getOrNull()?.let { if (it.size > 64) return it }
        }
        // The fallback returns null both when the request throws and when the body is empty, so
        // callers need to handle only one failure value.
        val u = resolveImageUrl(pathOrUrl)
        return runCatching { client.rawBytes(u).bytes }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Builds the public share link for a post from its id alone, on the same host as the API.
     */
    fun sharePageUrl(id: String): String = "${baseUrl()}/m/$id"

    /**
     * Feed page outcome; on failure only success and message are set and the paging fields keep
     * their defaults.
     */
    data class FeedResult(
        val success: Boolean,
        val message: String = "",
        val total: Int = 0,
        val page: Int = 1,
        val hasMore: Boolean = false,
        val posts: List<MarketplacePost> = emptyList(),
    )

    /**
     * Outcome for single-post calls (detail, create, update); pointsRewarded is filled only by
     * createPost.
     */
    data class DetailResult(
        val success: Boolean,
        val message: String = "",
        val post: MarketplacePost? = null,
        val pointsRewarded: Int = 0,
    )

    /**
     * Shared result for the small per-post actions; each action fills only the fields its reply
     * carries, so the rest keep their defaults and mean nothing for that call.
     */
    data class ActionResult(
        val success: Boolean,
        val message: String = "",
        val contact: String = "",
        val wantCount: Int = 0,
        val favoritedByMe: Boolean = false,
        val favoriteCount: Int = 0,
        val deleted: Boolean = false,
        val post: MarketplacePost? = null,
        val comment: MarketplaceComment? = null,
    )

    data class MarketplaceComment(
        val id: String,
        val maskedName: String,
        val grade: String,
        val isSeller: Boolean,
        val isMine: Boolean,
        val isOfficial: Boolean,
        val content: String,
        val createdAt: String,
    )

    /**
     * Client-side view of a post as parsed by parsePost; contact, contactLocked and comments
     * default so a post can be built without them.
     */
    data class MarketplacePost(
        val id: String,
        val title: String,
        val description: String,
        val category: String,
        val price: Double,
        val free: Boolean,
        val negotiable: Boolean,
        val condition: String,
        val campus: String,
        val location: String,
        val images: List<String>,
        val isAd: Boolean,
        val adLabel: String,
        val isOfficial: Boolean,
        val isPinned: Boolean,
        val status: String,
        val sellerMaskedName: String,
        val sellerGrade: String,
        val realNameVerified: Boolean,
        val isMine: Boolean,
        val viewCount: Int,
        val wantCount: Int,
        val wantedByMe: Boolean,
        val favoriteCount: Int,
        val favoritedByMe: Boolean,
        val commentCount: Int,
        val bumpedAt: String,
        val createdAt: String,
        val updatedAt: String,
        val contact: String = "",
        val contactLocked: Boolean = false,
        val comments: List<MarketplaceComment> = emptyList(),
    )

    suspend fun listPosts(
        category: String = "all",
        campus: String = "all",
        status: String = "active",
        sort: String = "latest",
        query: String = "",
        page: Int = 1,
        size: Int = 20,
    ): FeedResult = try {
        // The student id is optional here: anonymous users still load the feed, just without the
        // X-Student-Id header.
        val sid = prefs.user?.studentId.orEmpty()
        // Only the search text and campus are URL-encoded; the other query values are inserted
        // exactly as passed in.
        val qq = URLEncoder.encode(query.trim(), "UTF-8")
        val c = URLEncoder.encode(campus, "UTF-8")
        val url = "/api/public/marketplace/posts?category=$category&campus=$c&status=$status&sort=$sort&q=$qq&page=$page&size=$size"
        val json = client.get(baseUrl(), url, headers = if (sid.isNotBlank()) mapOf("X-Student-Id" to sid) else emptyMap()).json()
        // A reply without "success": true is a failure, and the server message is shown if
        // present, otherwise a generic load-failure text.
        if (!json.optBoolean("success", false)) {
            FeedResult(false, json.optString("message").ifBlank { "加载失败" })
        } else {
            val arr = json.optJSONArray("posts") ?: JSONArray()
            val posts = buildList {
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped instead of failing the
                    // whole page.
                    arr.optJSONObject(i)?.let { add(parsePost(it)) }
                }
            }
            FeedResult(
                success = true,
                total = json.optInt("total", posts.size),
                page = json.optInt("page", page),
                hasMore = json.optBoolean("hasMore", false),
                posts = posts,
            )
        }
    } catch (e: Exception) {
        FeedResult(false, "网络异常：${e.message}")
    }

    suspend fun getPostDetail(id: String): DetailResult { return try {
        val sid = prefs.user?.studentId.orEmpty()
        val json = client.get(baseUrl(), "/api/public/marketplace/posts/$id", headers = if (sid.isNotBlank()) mapOf("X-Student-Id" to sid) else emptyMap()).json()
        if (!json.optBoolean("success", false)) {
            DetailResult(false, json.optString("message").ifBlank { "加载帖子失败" })
        } else {
            // A successful reply with no "post" object is still reported as a failure; this return
            // leaves the whole function with that result.
            val p = json.optJSONObject("post") ?: return DetailResult(false, "帖子数据异常")
            DetailResult(true, post = parsePost(p))
        }
    } catch (e: Exception) {
        DetailResult(false, "网络异常：${e.message}")
    } }

    suspend fun createPost(
        title: String,
        description: String,
        category: String,
        price: String,
        free: Boolean,
        negotiable: Boolean,
        condition: String,
        campus: String,
        location: String,
        contact: String,
        isAd: Boolean,
        adLabel: String,
        images: List<ApiClient.FilePart>,
    ): DetailResult { return try {
        val user = prefs.user
        val studentId = user?.studentId.orEmpty().trim()
        val realName = user?.realName.orEmpty().trim()
        // Posting needs both a student id and a real name stored locally; without them no request
        // is sent.
        if (studentId.isBlank() || realName.isBlank()) return DetailResult(false, "请先登录安工大教务账号完成校内实名认证")
        // Price is sent as text: free posts always send "0", and a blank price also becomes "0",
        // while other input like " 12.5 " is sent trimmed as "12.5" without checking that it is
        // numeric.
        val p = if (free) "0" else price.trim().ifEmpty { "0" }
        val fields = mapOf(
            "studentId" to studentId,
            "realName" to realName,
            "deviceId" to deviceInfo.getDeviceId(),
            "title" to title.trim(),
            "description" to description.trim(),
            "category" to category,
            "price" to p,
            "free" to free.toString(),
            "negotiable" to negotiable.toString(),
            "condition" to condition,
            "campus" to campus,
            "location" to location.trim(),
            "contact" to contact.trim(),
            "isAd" to isAd.toString(),
            "adLabel" to adLabel.trim(),
        )
        // Text fields and image files go in one multipart request; the reply's post is parsed only
        // if present, so a success can carry post=null.
        val json = client.postMultipart(baseUrl(), "/api/public/marketplace/posts", fields, images).json()
        if (!json.optBoolean("success", false)) DetailResult(false, json.optString("message").ifBlank { "发布失败" })
        else DetailResult(
            true,
            message = "发布成功",
            post = json.optJSONObject("post")?.let(::parsePost),
            pointsRewarded = json.optInt("pointsRewarded", 0),
        )
    } catch (e: Exception) {
        DetailResult(false, "网络异常：${e.message}")
    } }

    suspend fun markWant(id: String): ActionResult = try {
        val user = prefs.user
        // Unlike createPost there is no local login check; empty id and name strings are sent and
        // the server's reply decides the outcome.
        val body = JSONObject()
            .put("studentId", user?.studentId.orEmpty().trim())
            .put("realName", user?.realName.orEmpty().trim())
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/want", body = body).json()
        // The message is taken as-is with no fallback text, so it can be empty; contact is what
        // the server returns for the marked post.
        ActionResult(
            success = json.optBoolean("success", false),
            message = json.optString("message"),
            contact = json.optString("contact"),
            wantCount = json.optInt("wantCount", 0),
        )
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    suspend fun addComment(id: String, content: String): ActionResult = try {
        val user = prefs.user
        val body = JSONObject()
            .put("studentId", user?.studentId.orEmpty().trim())
            .put("realName", user?.realName.orEmpty().trim())
            .put("content", content.trim())
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/comments", body = body).json()
        // The new comment is parsed only if the reply includes it, so success with comment=null is
        // possible.
        ActionResult(
            success = json.optBoolean("success", false),
            message = json.optString("message"),
            comment = json.optJSONObject("comment")?.let(::parseComment),
        )
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    suspend fun toggleFavorite(id: String): ActionResult = try {
        val user = prefs.user
        // Only the student id is sent; the reply reports the new favorite state and count, which
        // callers can use instead of flipping their local state.
        val body = JSONObject().put("studentId", user?.studentId.orEmpty().trim())
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/favorite", body = body).json()
        ActionResult(
            success = json.optBoolean("success", false),
            message = json.optString("message"),
            favoritedByMe = json.optBoolean("favoritedByMe", false),
            favoriteCount = json.optInt("favoriteCount", 0),
        )
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    suspend fun reportPost(id: String, reason: String): ActionResult = try {
        val user = prefs.user
        val body = JSONObject()
            .put("studentId", user?.studentId.orEmpty().trim())
            .put("reason", reason.trim())
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/report", body = body).json()
        ActionResult(json.optBoolean("success", false), json.optString("message"))
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    /**
     * The action string is passed through unchanged; the reply either flags the post as deleted or
     * returns its updated form.
     */
    suspend fun updateOwnPostStatus(id: String, action: String): ActionResult = try {
        val user = prefs.user
        val body = JSONObject()
            .put("studentId", user?.studentId.orEmpty().trim())
            .put("action", action)
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/status", body = body).json()
        ActionResult(
            success = json.optBoolean("success", false),
            message = json.optString("message"),
            deleted = json.optBoolean("deleted", false),
            post = json.optJSONObject("post")?.let(::parsePost),
        )
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    /** 修改已发布帖子（全部字段，不含 deviceId / 图片文件列表） */
    suspend fun updateOwnPost(
        id: String,
        title: String,
        description: String,
        category: String,
        price: String,
        free: Boolean,
        negotiable: Boolean,
        condition: String,
        campus: String,
        location: String,
        contact: String,
        isAd: Boolean,
        adLabel: String,
    ): DetailResult = try {
        val user = prefs.user
        // Fields go as a JSON body with typed values, unlike createPost's multipart strings, and
        // no device id or images are sent.
        val body = JSONObject()
            .put("studentId", user?.studentId.orEmpty().trim())
            .put("title", title.trim())
            .put("description", description.trim())
            .put("category", category)
            .put("price", if (free) 0 else price.trim().toDoubleOrNull() ?: 0.0)
            .put("free", free)
            .put("negotiable", negotiable)
            .put("condition", condition)
            .put("campus", campus)
            .put("location", location.trim())
            .put("contact", contact.trim())
            .put("isAd", isAd)
            .put("adLabel", adLabel.trim())
        // PUT to the post's own path; a success with no message gets a default saved-changes text.
        val json = client.send(baseUrl(), "PUT", "/api/public/marketplace/posts/$id", body = body).json()
        if (!json.optBoolean("success", false)) {
            DetailResult(false, json.optString("message").ifBlank { "保存修改失败" })
        } else {
            DetailResult(
                true,
                message = json.optString("message").ifBlank { "已保存修改" },
                post = json.optJSONObject("post")?.let(::parsePost),
            )
        }
    } catch (e: Exception) {
        DetailResult(false, "网络异常：${e.message}")
    }

    /** 上浮帖子排序 */
    suspend fun bumpOwnPost(id: String): ActionResult = try {
        val user = prefs.user
        val body = JSONObject().put("studentId", user?.studentId.orEmpty().trim())
        // The reply's post, when present, carries the post's new ordering data such as bumpedAt.
        val json = client.send(baseUrl(), "POST", "/api/public/marketplace/posts/$id/bump", body = body).json()
        ActionResult(
            success = json.optBoolean("success", false),
            message = json.optString("message"),
            post = json.optJSONObject("post")?.let(::parsePost),
        )
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    suspend fun deleteComment(postId: String, commentId: String): ActionResult = try {
        // The student id travels both as a header and as a query parameter; when it is blank the
        // header is left out but the query parameter is still added with an empty value.
        val sid = prefs.user?.studentId.orEmpty().trim()
        val headers = if (sid.isNotBlank()) mapOf("X-Student-Id" to sid) else emptyMap()
        val json = client.send(
            baseUrl(),
            "DELETE",
            "/api/public/marketplace/posts/$postId/comments/$commentId?studentId=$sid",
            body = null,
            headers = headers,
        ).json()
        ActionResult(json.optBoolean("success", false), json.optString("message"))
    } catch (e: Exception) {
        ActionResult(false, "网络异常：${e.message}")
    }

    companion object {
        /** 姓名脱敏 */
        fun maskRealName(raw: String?): String {
            // Whitespace anywhere in the name is removed first and the rest is split into code
            // points, so characters outside the Basic Multilingual Plane count as one.
            val n = raw.orEmpty().trim().replace("\\s+".toRegex(), "")
            val chars = n.codePoints().toArray()
            val len = chars.size
            // Worked cases: empty gives the default placeholder name, 1 gives "*", "AB" gives
            // "A*", "ABC" gives "A*C", "ABCD" gives "AB*D" (4-3=1 star), and "ABCDE" gives
            // "AB**E".
            return when {
                len == 0 -> "校内同学"
                len == 1 -> "*"
                len == 2 -> String(chars, 0, 1) + "*"
                len == 3 -> String(chars, 0, 1) + "*" + String(chars, 2, 1)
                else -> String(chars, 0, 2) + "*".repeat((chars.size - 3).coerceAtLeast(1)) +
                    String(chars, chars.size - 1, 1)
            }
        }
    }

    /**
     * Turns one server post object into MarketplacePost, giving every missing key a default so
     * partial JSON never throws here.
     */
    private fun parsePost(j: JSONObject): MarketplacePost {
        val imgs = j.optJSONArray("images") ?: JSONArray()
        // Blank image entries are dropped, so the images list holds only non-blank strings.
        val images = buildList { for (i in 0 until imgs.length()) imgs.optString(i)?.takeIf { it.isNotBlank() }?.let(::add) }
        val comments = j.optJSONArray("comments") ?: JSONArray()
        // Embedded comments are parsed with parseComment, and entries that are not objects are
        // skipped.
        val list = buildList { for (i in 0 until comments.length()) comments.optJSONObject(i)?.let { add(parseComment(it)) } }
        // realNameVerified defaults to true and status to "active" when absent; commentCount falls
        // back to the number of embedded comments, e.g. 3 parsed comments with no "commentCount"
        // key gives 3.
        return MarketplacePost(
            id = j.optString("id"),
            title = j.optString("title"),
            description = j.optString("description"),
            category = j.optString("category", "other"),
            price = j.optDouble("price", 0.0),
            free = j.optBoolean("free", false),
            negotiable = j.optBoolean("negotiable", false),
            condition = j.optString("condition"),
            campus = j.optString("campus", "秀山校区"),
            location = j.optString("location"),
            images = images,
            isAd = j.optBoolean("isAd", false),
            adLabel = j.optString("adLabel"),
            isOfficial = j.optBoolean("isOfficial", false),
            isPinned = j.optBoolean("isPinned", false),
            status = j.optString("status", "active"),
            sellerMaskedName = j.optString("sellerMaskedName", "校内同学"),
            sellerGrade = j.optString("sellerGrade"),
            realNameVerified = j.optBoolean("realNameVerified", true),
            isMine = j.optBoolean("isMine", false),
            viewCount = j.optInt("viewCount", 0),
            wantCount = j.optInt("wantCount", 0),
            wantedByMe = j.optBoolean("wantedByMe", false),
            favoriteCount = j.optInt("favoriteCount", 0),
            favoritedByMe = j.optBoolean("favoritedByMe", false),
            commentCount = j.optInt("commentCount", list.size),
            bumpedAt = j.optString("bumpedAt"),
            createdAt = j.optString("createdAt"),
            updatedAt = j.optString("updatedAt"),
            contact = j.optString("contact"),
            contactLocked = j.optBoolean("contactLocked", false),
            comments = list,
        )
    }

    /**
     * Missing keys become empty strings or false, except maskedName, which falls back to the same
     * placeholder used for sellers.
     */
    private fun parseComment(j: JSONObject): MarketplaceComment = MarketplaceComment(
        id = j.optString("id"),
        maskedName = j.optString("maskedName", "校内同学"),
        grade = j.optString("grade"),
        isSeller = j.optBoolean("isSeller", false),
        isMine = j.optBoolean("isMine", false),
        isOfficial = j.optBoolean("isOfficial", false),
        content = j.optString("content"),
        createdAt = j.optString("createdAt"),
    )
}
