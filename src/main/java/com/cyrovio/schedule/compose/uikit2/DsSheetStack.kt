package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.mutableStateOf

/**
 * Sheet 栈。
 *
 * **栈语义**
 * - 按 id 入/出栈，**LIFO**（最后开的 Sheet 最先关）
 * - 同一 id 不会重复入栈
 *
 * **API**
 * - [push] / [pop] / [popTop] / [depth] / [topId] / [clear]
 *
 * **实现要点**：以 List<id> 维护，栈顶为最后一项。
 */
class DsSheetStack {
    /**
     * Held in Compose state, and each change swaps in a new list, so readers of depth and topId
     * recompose.
     */
    private val ids = mutableStateOf<List<String>>(emptyList())

    val depth: Int get() = ids.value.size
    val isEmpty: Boolean get() = ids.value.isEmpty()
    val topId: String? get() = ids.value.lastOrNull()

    fun push(id: String) {
        val current = ids.value
        // 防止重复 push 同 id
        if (current.contains(id)) return
        ids.value = current + id
    }

    fun pop(id: String) {
        // Removes the id wherever it sits, not only on top. An unknown id leaves the stack as it
        // is.
        ids.value = ids.value.filter { it != id }
    }

    fun popTop() {
        // On an empty stack this does nothing.
        ids.value = ids.value.dropLast(1)
    }

    fun clear() {
        ids.value = emptyList()
    }
}
