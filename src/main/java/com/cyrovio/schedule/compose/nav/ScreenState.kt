package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Compose 端"一屏一个状态容器"协议底座：
 * 把分散的 `remember` 状态集中到一个容器。
 */
abstract class ScreenState {

    /** 清空输入、查询与异步字段。 */
    open fun reset() {
        // An override that skips super leaves these three groups holding their values. view is
        // never cleared here.
        input.clear()
        query.reset()
        async.reset()
    }

    /** 进入时回调。 */
    open fun onEnter() {}

    /** 离开时回调。 */
    open fun onLeave() {}

    val input = InputFields()
    val query = QueryFields()
    val async = AsyncFields()
    val view = ViewFields()

    /**
     * 通用工厂 —— 子类只需 `val sel = slot<T?>(null)`，
     * 集中了 Compose mutableState 写法。
     */
    protected fun <V> slot(initial: V): MutableState<V> = mutableStateOf(initial)
}
