/*
 * Issues ids made of a fixed prefix and a per-instance counter.
 */
package com.cyrovio.schedule.core.data.study

/**
 * 学习数据的 id 签发器，形如 `prefix-1`、`prefix-12`。计数单调递增。
 */
class StudyIdFactory(private val prefix: String) {
    private var counter = 0

    /**
     * Pre-increment makes the first id end in 1; after skipTo(5) the next is prefix-6.
     */
    fun next(): String = "$prefix-${++counter}"

    /** 当前计数——给出去过几个号码 */
    fun issued(): Int = counter

    /**
     * 把计数推进到 value；只增不减。
     */
    fun skipTo(value: Int) {
        if (value > counter) counter = value
    }
}
