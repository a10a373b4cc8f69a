package com.cyrovio.schedule.core.data.sync

/**
 * Bounded in-memory store of rollback points. Once over capacity, the earliest inserted
 * points are evicted first.
 */
class RollbackPointStore(private val capacity: Int = 8) {
    private val points = LinkedHashMap<String, RollbackPoint>()

    fun put(point: RollbackPoint): RollbackPoint {
        // Re-putting an existing id replaces the value but keeps its original insertion slot, so
        // it is neither made newest nor protected from eviction.
        points[point.id] = point
        // With capacity zero this evicts even the point just stored, yet it is still returned.
        while (points.size > capacity) {
            val oldest = points.keys.firstOrNull() ?: break
            points.remove(oldest)
        }
        return point
    }

    fun get(id: String): RollbackPoint? = points[id]

    /**
     * This is the most recently first-inserted id, not necessarily the most recently put.
     */
    fun latest(): RollbackPoint? = points.values.lastOrNull()

    /** 全部保留的快照点，按「最新优先」排序. */
    fun all(): List<RollbackPoint> = points.values.toList().reversed()

    /** 丢弃指定快照点. 返回是否确实删除了一个. */
    fun discard(id: String): Boolean = points.remove(id) != null

    fun clear() = points.clear()

    val size: Int get() = points.size
}
