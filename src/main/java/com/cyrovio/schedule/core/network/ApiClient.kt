/*
 * Wraps one shared OkHttpClient so that coroutines can make HTTP calls on Dispatchers.IO and get
 * back either text (ApiResult) or bytes (BinaryResult), with exceptions thrown while executing a
 * call rethrown as ApiException. send builds requests from a base URL plus a path and by default
 * adds the DeviceInfo headers; get goes through send after appending the current epoch
 * milliseconds to the query, so each URL differs. raw and rawBytes take a full URL with no device
 * headers and can swap in a cookie jar, while postMultipart and downloadFileTo attach only
 * X-Device-Id. Per-call changes are made on http.newBuilder() copies, so the shared client's
 * settings stay unchanged.
 */
package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.device.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// body 为空时的默认值
private const val EMPTY_BODY = ""

/**
 * 基础网络客户端：封装 JSON、原始文本、原始字节与 multipart 请求，统一在 IO 线程执行。
 */
class ApiClient(private val deviceInfo: DeviceInfo) {

    /**
     * Media type for send only; send also uses it for the "{}" fallback body.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Base client for all methods: 15 s connect and read limits, plus a 90 s cap on the whole call
     * that the per-call copies built with newBuilder() keep.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .callTimeout(90L, TimeUnit.SECONDS)
        .build()

    /** 构造设备头。 */
    fun deviceHeaders(): Map<String, String> = mapOf(
        "X-Device-Id" to deviceInfo.deviceId,
        "X-App-Version-Name" to deviceInfo.appVersionName,
        "X-App-Version-Code" to deviceInfo.appVersionCode.toString(),
        "X-App-Build-Type" to "release",
        "Cache-Control" to "no-cache, no-store",
        "Pragma" to "no-cache",
    )

    /**
     * 通用 JSON 请求，发往 [baseUrl] 与 [path] 拼接后的地址。
     */
    suspend fun send(
        baseUrl: String,
        method: String,
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        includeDeviceHeaders: Boolean = true,
        connectTimeoutMs: Long = 15_000L,
        readTimeoutMs: Long = 15_000L,
        /** 给出时同时覆盖连接与读取超时。 */
        timeoutMs: Long? = null,
    ): ApiResult = withContext(Dispatchers.IO) {
        // The blank check runs before any request is built, so an unconfigured server fails with
        // code -1 and no network traffic.
        if (baseUrl.isBlank()) throw ApiException("服务器地址未配置", -1)
        val url = baseUrl.trimEnd(*charArrayOf()) + path
        val requestBuilder = Request.Builder().url(url)
        if (includeDeviceHeaders) {
            // Device headers are set first and caller headers after, and header() replaces any
            // earlier value, so a caller can override, for example, Cache-Control.
            deviceHeaders().forEach { (k, v) -> requestBuilder.header(k, v) }
        }
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        // A null body stays null here, and the when below decides per verb whether to substitute
        // one.
        val reqBody = body?.toString()?.toRequestBody(jsonMedia)
        // PUT, POST and PATCH fall back to an empty JSON object "{}" when no body is given. DELETE
        // passes reqBody as it is, so a null body goes out as a DELETE with no body.
        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            "PUT" -> requestBuilder.put(reqBody ?: "{}".toRequestBody(jsonMedia))
            "POST" -> requestBuilder.post(reqBody ?: "{}".toRequestBody(jsonMedia))
            "PATCH" -> requestBuilder.patch(reqBody ?: "{}".toRequestBody(jsonMedia))
            "DELETE" -> requestBuilder.delete(reqBody)
            else -> requestBuilder.method(method.uppercase(), reqBody)
        }
        // 单次请求可覆盖连接/读取超时
        val client = http.newBuilder()
            .connectTimeout(timeoutMs ?: connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs ?: readTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
        // Timeout example: timeoutMs = 5000 sets both connect and read to 5 s; with it null the
        // defaults give 15 s each. The inherited 90 s call cap still applies.
        try {
            client.newCall(requestBuilder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any HTTP status, including 4xx and 5xx, comes back as an ApiResult. Only
                // exceptions thrown while executing the call become ApiException.
                return@withContext ApiResult(resp.code, text, resp.headers.toMultimap())
            }
        } catch (e: Exception) {
            // A null exception message becomes an empty string, and the original exception is kept
            // as the cause.
            throw ApiException(message = e.message.orEmpty(), cause = e)
        }
    }

    /**
     * 直接请求完整 URL，不拼接 baseUrl，也不附带设备头。
     * 可指定 Cookie 存储（[cookieJar]）、超时与是否跟随重定向。
     */
    suspend fun raw(
        urlString: String,
        method: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        contentType: String? = null,
        cookieJar: okhttp3.CookieJar? = null,
        connectTimeoutMs: Long = 10_000L,
        readTimeoutMs: Long = 10_000L,
        followRedirects: Boolean = true,
        /** 给出时同时覆盖连接与读取超时。 */
        timeoutMs: Long? = null,
    ): ApiResult = withContext(Dispatchers.IO) {
        // No device headers here, so only the caller's headers are sent.
        val requestBuilder = Request.Builder().url(urlString)
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        // With contentType null the body carries no media type, so no Content-Type is derived from
        // it.
        val reqBody = body?.toRequestBody(contentType?.toMediaType())
        // For PUT, POST and PATCH without a body, an empty body with no media type is sent. DELETE
        // without a body uses the no-argument delete().
        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            "PUT" -> requestBuilder.put(reqBody ?: EMPTY_BODY.toRequestBody(null))
            "POST" -> requestBuilder.post(reqBody ?: EMPTY_BODY.toRequestBody(null))
            "PATCH" -> requestBuilder.patch(reqBody ?: EMPTY_BODY.toRequestBody(null))
            "DELETE" -> if (reqBody != null) requestBuilder.delete(reqBody) else requestBuilder.delete()
            else -> requestBuilder.method(method.uppercase(), reqBody)
        }
        // Defaults are 10 s rather than send's 15 s. timeoutMs again overrides both.
        val clientBuilder = http.newBuilder()
            .connectTimeout(timeoutMs ?: connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs ?: readTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(followRedirects)
        // Without a jar the copy keeps the base client's cookie handling, which sets no jar here.
        if (cookieJar != null) clientBuilder.cookieJar(cookieJar)
        try {
            clientBuilder.build().newCall(requestBuilder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The ApiResult is the value of use and therefore the value of withContext. With
                // followRedirects false, a 3xx response is returned as is, with its headers.
                ApiResult(resp.code, text, resp.headers.toMultimap())
            }
        } catch (e: Exception) {
            throw ApiException(message = e.message.orEmpty(), cause = e)
        }
    }

    /**
     * 直接请求完整 URL 并以原始字节返回，同时附带响应头。
     * 仅区分 POST（空请求体）与 GET。
     */
    suspend fun rawBytes(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        cookieJar: okhttp3.CookieJar? = null,
    ): BinaryResult = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder().url(url)
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        // Any method other than POST, compared case-insensitively, is sent as GET; for example
        // "PUT" becomes a GET. POST always sends an empty body.
        if (method.uppercase() == "POST") requestBuilder.post(EMPTY_BODY.toRequestBody(null)) else requestBuilder.get()
        // No timeout overrides, so the base 15 s / 90 s limits apply.
        val clientBuilder = http.newBuilder()
        if (cookieJar != null) clientBuilder.cookieJar(cookieJar)
        try {
            clientBuilder.build().newCall(requestBuilder.build()).execute().use { resp ->
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                BinaryResult(bytes, resp.headers.toMultimap())
            }
        } catch (e: Exception) {
            throw ApiException(message = e.message.orEmpty(), cause = e)
        }
    }

    /** GET 请求：在路径后追加当前时间戳作为查询参数，避免命中缓存。 */
    suspend fun get(
        baseUrl: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        includeDeviceHeaders: Boolean = true,
        readTimeoutMs: Long = 15_000L,
    ): ApiResult = send(
        baseUrl, "GET",
        path + (if (path.contains("?")) "&" else "?") + System.currentTimeMillis(),
        null, headers, includeDeviceHeaders,
        readTimeoutMs = readTimeoutMs,
    )

    /** multipart/form-data（图片/文件上传等）。baseUrl+path 共同拼接。 */
    suspend fun postMultipart(
        baseUrl: String,
        path: String,
        fields: Map<String, String>,
        files: List<FilePart> = emptyList(),
        headers: Map<String, String> = emptyMap(),
    ): ApiResult = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) throw ApiException("服务器地址未配置", -1)
        // Fields are added before files, so parts appear in that order in the body.
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> multipartBuilder.addFormDataPart(k, v) }
        files.forEach { f ->
            multipartBuilder.addFormDataPart(
                f.fieldName, f.fileName, f.bytes.toRequestBody(f.mime.toMediaType())
            )
        }
        // Only X-Device-Id is attached, not the full device headers, and caller headers set
        // afterwards can replace it.
        val builder = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + path)
            .header("X-Device-Id", deviceInfo.deviceId)
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.post(multipartBuilder.build()).build()
        try {
            // Uses the shared client directly, so the base timeouts apply.
            http.newCall(request).execute().use { resp ->
                ApiResult(resp.code, resp.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            throw ApiException(message = e.message.orEmpty(), cause = e)
        }
    }

    /** GET 完整 URL，把响应体写入 [file]（先写 .part 再改名）；非 2xx 或网络错误抛 [ApiException]。 */
    suspend fun downloadFileTo(url: String, file: java.io.File) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("X-Device-Id", deviceInfo.deviceId).get().build()
        try {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("下载失败：HTTP ${resp.code}", resp.code)
                // The body is first written next to the target; for example "app.apk" is written
                // as "app.apk.part".
                val part = java.io.File(file.path + ".part")
                // If the response has no body, the .part file is still created, empty.
                part.outputStream().use { out -> resp.body?.byteStream()?.copyTo(out) }
                // Any existing target is removed first, so that renameTo can move the new file
                // into place.
                file.delete()
                // A failed rename is reported with code -1.
                if (!part.renameTo(file)) throw ApiException("下载失败：无法写入文件", -1)
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(message = e.message.orEmpty(), cause = e)
        }
    }

    /**
     * In the generated equals and hashCode, bytes is compared by array reference, not by content.
     */
    data class FilePart(val fieldName: String, val fileName: String, val mime: String, val bytes: ByteArray)
}
