/*
 * Wraps a single WebDAV folder address. The constructor normalizes the address into base and
 * builds the Basic authorization value once, and every request goes through api.raw against base
 * or against base plus a checked file name. test and list send PROPFIND with Depth 0 or 1,
 * ensureDirectory sends MKCOL, and put, get and delete each work on one file. Every method turns
 * the HTTP status into a return value or an ApiException carrying a user-facing message. list
 * passes the response body to parseListing, which pulls file entries out with regular expressions
 * rather than an XML parser.
 */
package com.cyrovio.schedule.core.network

import okhttp3.Credentials

/**
 * WebDAV 服务器客户端。
 *
 * 对用户填写的 WebDAV 文件夹地址进行操作：目录存在测试、PROPFIND 列目录、
 * PUT 上传 JSON、GET 下载、DELETE 删除文件、MKCOL 创建目录。
 *
 * 文件名会拼接到规范化后的文件夹地址 [base] 之后。
 */
class WebDavClient(
    private val api: ApiClient,
    address: String,
    private val username: String,
    private val password: String,
) {
    /** 规范化后的用户所填业务目录 URL，必须以 / 结尾，供 [test] 等使用。 */
    val base: String = normalizeFolder(address)
    /**
     * Computed once here and reused by both authHeaders and headers for every request.
     */
    private val auth: String = Credentials.basic(username, password)

    /**
     * Returns a fixed string, so neither the address nor the credentials appear when an instance
     * is printed.
     */
    override fun toString(): String = "WebDavClient(<private>)"

    /** PROPFIND Depth:0 探针，对目标目录发起一次查询，验证地址与凭据均可用。 */
    suspend fun test(): Int {
        val r = api.raw(base, "PROPFIND", headers("0"), PROPFIND_BODY,
            "application/xml; charset=utf-8", timeoutMs = 15000)
        // 207 Multi-Status is the usual PROPFIND reply. Redirects and every other code fall
        // through to the generic exception.
        return when (r.status) {
            200, 207 -> r.status
            401, 403 -> throw ApiException("认证失败，请检查用户名、密码")
            404 -> throw ApiException("目录不存在，请检查地址")
            else -> throw ApiException("WebDAV 返回异常（HTTP ${r.status}）")
        }
    }

    /**
     * PROPFIND Depth:1 列出目标目录的所有文件（仅文件，不含子目录）。
     *
     * [base] 即用户配置的业务容器目录，直接对其 PROPFIND 列举业务文件。
     */
    suspend fun list(): List<Entry> {
        // Depth:1 列目录本身的所有子项（包括文件）
        val r = api.raw(base, "PROPFIND", headers("1"), PROPFIND_BODY,
            "application/xml; charset=utf-8", timeoutMs = 30000)
        // The status is checked before parsing, so an error page body is never read as a listing.
        when (r.status) {
            401, 403 -> throw ApiException("认证失败，请检查用户名、密码")
            404 -> throw ApiException("目录不存在，请检查地址")
            207, 200 -> {}
            else -> throw ApiException("列目录失败（HTTP ${r.status}）")
        }
        return parseListing(r.body)
    }

    /** 确保目标目录存在：新建成功返回 true；已存在（405 或 301/302 跳转）返回 false；上级目录缺失给提示。 */
    suspend fun ensureDirectory(): Boolean {
        // MKCOL creates only base itself and no missing parents, which is why the server answers
        // 409 in that case.
        val r = api.raw(base, "MKCOL", authHeaders(), timeoutMs = 15000)
        return when (r.status) {
            200, 201, 204 -> true
            405 -> false  // 目录已存在
            409 -> throw ApiException("上级目录不存在，无法创建")
            401, 403 -> throw ApiException("认证失败或无权写入该目录")
            // 跳转同样视为目录已存在
            301, 302 -> false
            else -> throw ApiException("创建目录失败（HTTP ${r.status}）")
        }
    }

    /**
     * 上传文件内容到目标目录下的指定文件名。
     *
     * PUT { base }/{ name }。
     */
    suspend fun put(name: String, content: String) {
        // join validates the name first, so an invalid name throws before any request is sent.
        val url = join(name)
        val r = api.raw(url, "PUT", authHeaders(), content, "application/json; charset=utf-8",
            timeoutMs = 60000)
        // 200 / 201 / 204 均视为成功
        if (r.status !in setOf(200, 201, 204)) throw ApiException("上传失败（HTTP ${r.status}）")
    }

    /**
     * 下载目标目录下的指定文件。
     *
     * GET { base }/{ name }。
     */
    suspend fun get(name: String): String {
        val url = join(name)
        val r = api.raw(url, "GET", authHeaders(), timeoutMs = 60000)
        if (r.status == 404) throw ApiException("远端文件不存在")
        if (r.status != 200) throw ApiException("下载失败（HTTP ${r.status}）")
        return r.body
    }

    /** 删除 WebDAV 目录下的指定文件；文件不存在视为成功，其他失败抛出异常。 */
    suspend fun delete(name: String) {
        val url = join(name)
        val r = api.raw(url, "DELETE", authHeaders(), timeoutMs = 30000)
        // Because 404 counts as success, deleting the same name twice does not fail.
        when (r.status) {
            204, 200 -> {} // 删除成功
            404 -> {} // 文件不存在，视为成功
            else -> throw ApiException("删除失败（HTTP ${r.status}）")
        }
    }

    // ─── 辅助函数 ────────────────────────────────────────────────────────

    private fun authHeaders() = mapOf("Authorization" to auth)
    private fun headers(depth: String) = mapOf("Authorization" to auth, "Depth" to depth)

    /**
     * 拼接目标目录（[base]，末端斜杠幂等）下的子路径。
     *
     * 文件名在本函数内做规范化（去除首尾空白及所有 / 与 \），对外不暴露。
     */
    private fun join(name: String): String {
        // Slashes are removed rather than rejected. For example, "a/b.json" becomes "ab.json", and
        // " /../ " becomes "..", which the next check rejects.
        val trimmed = name.trim().replace("/", "").replace("\\", "")
        if (trimmed.isEmpty()) throw ApiException("文件名无效")
        // Percent-encoded dots are decoded only for this comparison, so "%2E" and "%2e%2E" are
        // rejected as well.
        if (trimmed.replace("%2e", ".", ignoreCase = true) in setOf(".", "..")) throw ApiException("文件名无效")
        // base always ends with "/", so plain concatenation yields a direct child URL.
        return "$base$trimmed"
    }

    /**
     * 解析 PROPFIND 响应 XML，提取文件信息。
     */
    private fun parseListing(xml: String): List<Entry> {
        // 拒绝带 DTD 的 XML
        if (xml.contains("<!DOCTYPE", ignoreCase = true) || xml.contains("<!ENTITY", ignoreCase = true)) {
            throw ApiException("WebDAV 返回了不安全的 XML 响应")
        }
        val results = mutableListOf<Entry>()
        // The namespace prefix may be anything, for example "d:" or "D:". The lazy match takes
        // each response element separately.
        for (r in Regex("<[a-zA-Z0-9:]*response\\b[\\s\\S]*?</[a-zA-Z0-9:]*response>",
            RegexOption.IGNORE_CASE).findAll(xml)) {
            val block = r.value
            // 提取 href
            val hm = Regex("<[a-zA-Z0-9:]*href[^>]*>([\\s\\S]*?)</[a-zA-Z0-9:]*href>",
                RegexOption.IGNORE_CASE).find(block) ?: continue
            // The href is not URL-decoded, so names keep whatever percent-encoding the server
            // sent.
            val href = hm.groupValues[1].trim()
            // 提取文件名（去掉路径前缀）
            val name = href.substringBefore('?').trimEnd('/').substringAfterLast('/')
            if (name.isEmpty()) continue // 跳过根目录自身
            // 跳过目录（有 <collection/> 的）
            if (Regex("<[a-zA-Z0-9:]*collection\\b", RegexOption.IGNORE_CASE).containsMatchIn(block)) continue
            // 提取文件大小
            val sm = Regex("<[a-zA-Z0-9:]*getcontentlength[^>]*>([\\s\\S]*?)</[a-zA-Z0-9:]*getcontentlength>",
                RegexOption.IGNORE_CASE).find(block)
            // The size is null when the property is missing or not numeric.
            val size = sm?.groupValues?.get(1)?.trim()?.toLongOrNull()
            // 提取修改时间
            val tm = Regex("<[a-zA-Z0-9:]*getlastmodified[^>]*>([\\s\\S]*?)</[a-zA-Z0-9:]*getlastmodified>",
                RegexOption.IGNORE_CASE).find(block)
            // Kept as the raw header-style string, without parsing.
            val modified = tm?.groupValues?.get(1)?.trim()
            results += Entry(
                name = name,
                size = size,
                modified = modified,
            )
        }
        // distinctBy keeps the first entry for each name. Sorting compares plain strings, so
        // "b.json" comes before "a.json".
        return results
            .distinctBy { it.name }
            .sortedByDescending { it.name } // 按文件名倒序
    }

    /** 目录条目：名称、大小、修改时间 */
    data class Entry(val name: String, val size: Long?, val modified: String?)

    companion object {
        // 标准 PROPFIND 请求体：请求 resourcetype（判断目录），getcontentlength（文件大小），getlastmodified（修改时间）
        private const val PROPFIND_BODY =
            """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"""

        /** 校验并规范化 WebDAV 文件夹地址，结果以 / 结尾。 */
        fun normalizeFolder(address: String): String {
            val t = address.trim()
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
                throw ApiException("请输入有效的 WebDAV 文件夹地址（http/https）")
            }
            val afterScheme = t.substringAfter("://")
            // Any '@' after the scheme is rejected, including one in the path.
            if (afterScheme.contains('@')) throw ApiException("地址中不要填写账号密码")
            if (t.contains('?')) throw ApiException("地址中不要带查询参数")
            if (t.contains('#')) throw ApiException("地址中不要带片段")
            return if (t.endsWith("/")) t else "$t/"
        }
    }
}
