/*
 * Turns loosely shaped paged responses into PagePayload by probing each path list in order and
 * using the first path the payload has. It also builds matching request and synthetic-response
 * JSON through PayloadCodec. encodeResponse writes keys that head each probe list, so decode reads
 * its output back through the first candidates.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * PageDecoder —— 容错分页响应解码器。
 *
 * 列表、游标、hasMore 与 total 每个字段依次试探多个路径约定，取第一个存在的路径。
 */
object PageDecoder {

    /** 列表载荷的规范 JSON 路径（按优先级：先试 `data.*`，再试根 `*`）。 */
    val LIST_PATHS: List<String> = listOf(
        "data.list", "data.records", "data.items", "data.rows", "data.page",
        "list", "records", "rows", "items",
    )

    /** cursor 载荷的规范 JSON 路径。 */
    val CURSOR_PATHS: List<String> = listOf(
        "data.nextCursor", "data.cursor", "nextCursor", "cursor",
        "data.next", "next",
    )

    /** hasMore 布尔路径。缺失时按列表长度 ≥ limit 且无 cursor 推断。 */
    val HAS_MORE_PATHS: List<String> = listOf(
        "data.hasMore", "data.more", "hasMore", "more",
    )

    /** Total 计数路径（-1 = 未上报）。 */
    val TOTAL_PATHS: List<String> = listOf(
        "data.total", "data.totalCount", "total", "totalCount", "count",
    )

    /**
     * 把 [payload] 解码为 [PagePayload]。
     *
     * @param payload 解析后的响应。
     * @param listPath 可选显式列表路径，优先于 [LIST_PATHS] 探测链。
     * @param limit   请求时的页大小；hasMore 缺失时用于从列表长度推断。
     * @param offset  请求时的偏移量；用于 [PageCursor.offset]。
     */
    fun decode(
        payload: Payload,
        listPath: String? = null,
        limit: Int = 20,
        offset: Int = 0,
    ): PagePayload {
        // With no listPath and no known path present, the first entry, data.list, is still used.
        val path = listPath ?: LIST_PATHS.firstOrNull { payload.has(it) } ?: LIST_PATHS.first()
        val list = payload.list(path)

        val cursorPath = CURSOR_PATHS.firstOrNull { payload.has(it) }
        val cursor = cursorPath?.let { payload.str(it) }.orEmpty()

        val hasMorePath = HAS_MORE_PATHS.firstOrNull { payload.has(it) }
        // Inferred only when no hasMore path exists: with limit 20, 20 items and no cursor gives
        // true, 15 items gives false, and a non-blank cursor gives false.
        val hasMore = hasMorePath?.let { payload.bool(it) }
            ?: ((list.size >= limit && cursor.isBlank()))

        val totalPath = TOTAL_PATHS.firstOrNull { payload.has(it) }
        val total = totalPath?.let { payload.int(it) } ?: -1

        // offset and limit come from the request arguments, not from the response.
        return PagePayload(
            items = list,
            cursor = PageCursor(
                cursor = cursor,
                offset = offset,
                limit = limit,
                hasMore = hasMore,
                total = total,
            ),
            raw = payload.raw,
        )
    }

    /**
     * 分页请求的编码形式：
     *   { "limit": 20, "offset": 0, "cursor": "..." , extra... }
     */
    fun encodeRequest(cursor: PageCursor, extra: Map<String, Any?> = emptyMap()): String {
        // Insertion order fixes the written key order: limit, offset, cursor, then extra.
        val map = LinkedHashMap<String, Any?>()
        map["limit"] = cursor.limit
        map["offset"] = cursor.offset
        if (cursor.cursor.isNotBlank()) map["cursor"] = cursor.cursor
        // extra is added last, so its keys override limit, offset or cursor.
        map.putAll(extra)
        return PayloadCodec.write(map)
    }

    /**
     * 编码一个可被本解码器解析的合成响应。
     */
    fun encodeResponse(items: List<Any?>, cursor: PageCursor): String {
        val map = LinkedHashMap<String, Any?>()
        val data = LinkedHashMap<String, Any?>()
        data["list"] = items
        data["hasMore"] = cursor.hasMore
        if (cursor.cursor.isNotBlank()) data["nextCursor"] = cursor.cursor
        // A negative total is left out, so decode falls back to -1 again.
        if (cursor.total >= 0) data["total"] = cursor.total
        map["data"] = data
        return PayloadCodec.write(map)
    }
}
