/*
 * Finds classrooms that are free for every selected period block on one week and weekday, and
 * filters and orders a campus's building list. Selected block keys are turned into occupancy-table
 * column indices by range overlap with SLOT_COLUMNS. queryEmptyClassrooms fetches occupancy
 * through JwApi, keeps rooms with no true cell in those columns for the chosen day, and sorts them
 * by extracted floor, then name. Building lists go through specForCampus, a prefix whitelist, an
 * exact-match exclusion, and then a rank from the spec's order list.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.ApiException

/**
 * 空教室查询逻辑。
 *
 * queryEmptyClassrooms 的语义：返回"在用户选定周次 × 星期几、节次块全部空闲"的教室
 * （整块都有空才算），结果按楼层升序、名称升序。
 */
object ClassroomLogic {

    /**
     * start and end are inclusive period numbers; slotIndicesForChunks uses them for the overlap
     * test, and describeChunks uses start for ordering.
     */
    data class PeriodChunk(val value: String, val label: String, val start: Int, val end: Int)

    /** 节次块表。value 是 chunks[] 里存的列表键值。 */
    val PERIOD_CHUNKS = listOf(
        PeriodChunk("1-2", "1-2节", 1, 2),
        PeriodChunk("3-4", "3-4节", 3, 4),
        PeriodChunk("5-6", "5-6节", 5, 6),
        PeriodChunk("7-8", "7-8节", 7, 8),
        PeriodChunk("9-11", "9-11节", 9, 11),
    )

    /** 占用表各列对应的节次范围（起始节, 结束节），列索引即 slot index。 */
    val SLOT_COLUMNS: List<Pair<Int, Int>> = listOf(
        1 to 2, 3 to 4, 5 to 6, 7 to 8, 9 to 11, 12 to 12,
    )

    /** 节次选择器选项：(value, 显示文字, 对应的 chunks 键)。 */
    val PERIOD_OPTIONS: List<Triple<String, String, List<String>>> = listOf(
        Triple("1-2", "1-2节", listOf("1-2")),
        Triple("3-4", "3-4节", listOf("3-4")),
        Triple("morning", "上午 1-4节", listOf("1-2", "3-4")),
        Triple("5-6", "5-6节", listOf("5-6")),
        Triple("7-8", "7-8节", listOf("7-8")),
        Triple("afternoon", "下午 5-8节", listOf("5-6", "7-8")),
        Triple("evening", "晚上 9-11节", listOf("9-11")),
    )

    /**
     * Same keys as the "morning" option's block list.
     */
    val DEFAULT_CHUNKS = listOf("1-2", "3-4")

    private fun findChunk(value: String): PeriodChunk? = PERIOD_CHUNKS.find { it.value == value }

    /** 把选中的节次 chunks 展开成与之重叠的 slot index 集合（升序、去重）。 */
    fun slotIndicesForChunks(selected: List<String>): List<Int> {
        // The sorted set removes duplicates and sorts the result. For ["9-11","1-2"], 9-11
        // overlaps only column 4, because column 5 (12..12) starts after 11, and 1-2 overlaps
        // column 0, so the result is [0, 4].
        val indices = sortedSetOf<Int>()
        for (id in selected) {
            // Unknown keys are skipped without error. If every key is unknown, the list is empty,
            // and queryEmptyClassrooms rejects it through require.
            val chunk = findChunk(id) ?: continue
            SLOT_COLUMNS.forEachIndexed { sIdx, (sStart, sEnd) ->
                if (sEnd >= chunk.start && sStart <= chunk.end) indices += sIdx
            }
        }
        return indices.toList()
    }

    /** 教室在所选节次的每个 slot 都空（false）才算空闲；任何一时有课（true）就排除。 */
    fun isFreeForSlots(occupied: List<List<Boolean>>, dayIdx: Int, slotIdxs: List<Int>): Boolean {
        // A missing day row, or an empty slot list, counts as free.
        val day = occupied.getOrNull(dayIdx) ?: return true
        if (slotIdxs.isEmpty()) return true
        // Only an explicit true excludes the room; a column missing from the day row counts as
        // free.
        return slotIdxs.none { day.getOrNull(it) == true }
    }

    /**
     * Unknown keys are dropped and labels are ordered by start, so ["3-4","1-2"] gives "1-2节 +
     * 3-4节". An empty result becomes "未选择".
     */
    fun describeChunks(selected: List<String>): String =
        selected.mapNotNull { findChunk(it) }
            .sortedBy { it.start }
            .joinToString(" + ") { it.label }
            .ifEmpty { "未选择" }

    // ── 教学楼排序 ────────────────────────────────────────────────────────────
    //
    // 每个校区一份 [CampusBuildingSpec]：用名称关键字匹配原始楼栋列表、排除无关建筑、
    // 按关键字先后排序。

    data class CampusBuildingSpec(
        val name: String,
        /** 关键词前缀白名单。空表示该校区不过滤、只按 [order] 排序。 */
        val keywords: List<String>,
        /** 排除列表（整体精确比较）。 */
        val exclude: List<String>,
        /** 名称包含该串则排到前面；未命中的按原顺序贴在后面。 */
        val order: List<String>,
    )

    val CAMPUS_BUILDINGS = listOf(
        CampusBuildingSpec(
            name = "佳山校区",
            keywords = listOf("教一", "教二", "教三"),
            exclude = emptyList(),
            order = listOf("教一", "教二", "教三"),
        ),
        CampusBuildingSpec(
            name = "秀山校区",
            keywords = listOf("东教"),
            exclude = listOf("东教A", "东教C"),
            order = listOf(
                "东教A", "东教B", "东教C", "东教D",
                "东教一南", "东教一北", "东教一阶",
            ),
        ),
    )

    /** 按校区名称包含判定，并兼容数字 id（"1"/"2"）。 */
    fun specForCampus(campusNameOrId: String): CampusBuildingSpec? {
        val s = campusNameOrId.trim()
        if (s.isEmpty()) return null
        /**
         * The match strips "校区" from the spec name and checks containment, so "佳山" matches too.
         * Name matching runs before the numeric ids, which map by list position.
         */
        CAMPUS_BUILDINGS.firstOrNull { s.contains(it.name.replace("校区", "")) }?.let { return it }
        if (s == "1") return CAMPUS_BUILDINGS[0]
        if (s == "2") return CAMPUS_BUILDINGS[1]
        return null
    }

    private fun rank(spec: CampusBuildingSpec, dmmc: String): Int {
        val i = spec.order.indexOfFirst { dmmc.contains(it) }
        // A name that matches no order entry gets Int.MAX_VALUE, which sorts it after every
        // matched name.
        return if (i < 0) Int.MAX_VALUE else i
    }

    /**
     * The original index is the tie-breaker, so names with equal rank keep their input order.
     */
    private fun orderBySpec(spec: CampusBuildingSpec, raw: List<JwApi.CascadeOption>): List<JwApi.CascadeOption> =
        raw.withIndex()
            .sortedWith(compareBy({ rank(spec, it.value.dmmc) }, { it.index }))
            .map { it.value }

    /**
     * 无内置 spec 的校区不过滤不排序、原样返回；有 spec 的才做关键词白名单 +
     * 排除 + 按 [CampusBuildingSpec.order] 排序。
     * 例："教一B606P" 关键词="教一" 排除不命中 排序 rank(教一)=0。
     */
    fun filterAndOrderBuildings(campusNameOrId: String, list: List<JwApi.CascadeOption>): List<JwApi.CascadeOption> {
        val spec = specForCampus(campusNameOrId) ?: return list
        val kept = list.filter { b ->
            if (b.dmmc in spec.exclude) return@filter false
            if (spec.keywords.isEmpty()) true else spec.keywords.any { b.dmmc.startsWith(it) }
        }
        return orderBySpec(spec, kept)
    }

    // ── 楼层提取 + 查询 ──────────────────────────────────────────────────────

    /**
     * 从教室编码提取楼层：
     *  ① 取末尾两位房号之前的那一位数字作楼层（"1102"→1）；
     *  ② 否则取第一串数字；
     *  ③ 都没有则返回 0。
     */
    private fun extractFloor(roomCode: String): Int {
        // This matches the digit that sits right before the final two digits. In "1102" it is the
        // second "1", so the floor is 1. A trailing letter defeats this match: for "B606P" the
        // fallback takes the first digit run, giving 606.
        Regex("(\\d)(?=\\d{2}$)").find(roomCode)?.let { return it.groupValues[1].toIntOrNull() ?: 0 }
        Regex("(\\d+)").find(roomCode)?.let { return it.groupValues[1].toIntOrNull() ?: 0 }
        return 0
    }

    data class EmptyClassroomRequest(
        val term: String,
        val campus: String,
        val buildingId: String,
        val buildingName: String,
        val week: Int,
        val weekday: Int,
        val chunks: List<String>,
    )

    /** 结果一条教室：楼栋 + 楼层 + 名称 + 该星期各 slot 的占用情况。 */
    data class EmptyClassroomResult(
        val building: String,
        val floor: Int,
        val name: String,
        val occupiedDay: List<Boolean>,
    )

    /**
     * 按 week × weekday 拉取占用表，筛出所选节次全部空闲的教室，按楼层、名称排序。
     * 未选任何有效节次时抛 [IllegalArgumentException]。
     */
    @Throws(ApiException::class)
    suspend fun queryEmptyClassrooms(jw: JwApi, req: EmptyClassroomRequest): List<EmptyClassroomResult> {
        val slotIdxs = slotIndicesForChunks(req.chunks)
        /**
         * This throws IllegalArgumentException before any network call is made.
         */
        require(slotIdxs.isNotEmpty()) { "请至少选择一个节次" }
        val occupancy = jw.fetchClassroomOccupancy(
            req.term,
            req.campus,
            req.buildingId,
            req.week.toString(),
            req.week.toString(),
            req.weekday.toString(),
            req.weekday.toString(),
        )
        /**
         * weekday is 1-based, so weekday 1 reads row 0. For an out-of-range weekday every room
         * counts as free and occupiedDay is empty.
         */
        val dayIdx = req.weekday - 1
        val free = occupancy.filter { isFreeForSlots(it.occupied, dayIdx, slotIdxs) }
        return free
            .map { row ->
                EmptyClassroomResult(
                    building = req.buildingName,
                    floor = extractFloor(row.room),
                    name = row.room,
                    occupiedDay = row.occupied.getOrElse(dayIdx) { emptyList() },
                )
            }
            .sortedWith(compareBy({ it.floor }, { it.name }))
    }
}
