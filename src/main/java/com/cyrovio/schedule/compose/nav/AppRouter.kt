/*
 * Keeps an observable stack of overlay routes, bottom to top, changed only by push, single pop and
 * full clear. Each successful change records its direction, and pops also record the route that
 * left, in lastDirection and lastPopped.
 */
package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.mutableStateListOf
import com.cyrovio.schedule.compose.isXxtRouteAvailable

/** 状态路由器：栈 + 方向 */
class AppRouter {
    /**
     * This is a snapshot state list, so composables that read depth, current or routes recompose
     * after each push or pop.
     */
    private val stack = mutableStateListOf<AppRoute>()

    /** 最近一次“出栈”的目的地 */
    var lastPopped: AppRoute? = null
        private set

    /** 最近一次变更的方向 */
    var lastDirection: NavDirection = NavDirection.Push
        private set

    val hasOverlay: Boolean get() = stack.isNotEmpty()

    val current: AppRoute? get() = stack.lastOrNull()

    val topId: String? get() = current?.id

    val depth: Int get() = stack.size

    val underTop: AppRoute? get() = if (stack.size >= 2) stack[stack.size - 2] else null

    /** 目标已在栈顶 */
    fun isTop(route: AppRoute): Boolean = stack.lastOrNull() == route

    /** 栈顶是指定 id */
    fun isTopId(id: String): Boolean = stack.lastOrNull()?.id == id

    /** 整个栈（底→顶） */
    val routes: List<AppRoute> get() = stack

    /** 压入目的地；XXT 不可用直接拒绝；连续同目标去重 */
    fun navigate(route: AppRoute) {
        if (!isXxtRouteAvailable(route.id)) return
        // Only the top is compared, so A, B, A is allowed but A, A is not; a rejected call leaves
        // lastDirection unchanged.
        if (stack.lastOrNull() == route) return
        stack.add(route)
        lastDirection = NavDirection.Push
    }

    /** 按稳定 id 导航；id 未知则返回 false、可用性校验同 navigate */
    fun navigateId(id: String): Boolean {
        val route = AppRoute.fromId(id) ?: return false
        navigate(route)
        return true
    }

    /** 弹出当前层；有层则 true */
    fun pop(): Boolean {
        if (stack.isEmpty()) return false
        lastPopped = stack.removeAt(stack.lastIndex)
        lastDirection = NavDirection.Pop
        return true
    }

    /** 清空整栈，返回弹出的层数 */
    fun popAll(): Int {
        val n = stack.size
        if (n == 0) return 0
        // The top route, not the bottom one, is recorded: with A, B, C, lastPopped becomes C and 3
        // is returned.
        lastPopped = stack.last()
        stack.clear()
        lastDirection = NavDirection.Pop
        return n
    }

    /** 当前栈的稳定 id 列表（底→顶；持久化用） */
    internal fun stackIds(): List<String> = AppRoute.idsOf(stack)
}
