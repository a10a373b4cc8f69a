/*
 * Provides the router to composition and keeps it across configuration changes by saving only its
 * route ids, bottom to top. Restore builds a fresh router and replays navigate for each id. Routes
 * that the availability check now rejects, or consecutive duplicates, are therefore dropped.
 */
@file:JvmName("AppRouterKt")

package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/** 静态提供；默认值抛错→未包 Provider 即 fail-fast */
val LocalAppRouter = staticCompositionLocalOf<AppRouter> {
    error("LocalAppRouter 未提供：请在 AppRoot 的 CompositionLocalProvider 里 provide rememberAppRouter()")
}

/** 栈 id 列表 Saver：持久化只存底→顶 id，恢复时逐个 navigate（可用性校验自动过滤不可用路由） */
private val AppRouterSaver: Saver<AppRouter, Any> = listSaver(
    save = { it.stackIds() },
    restore = { saved ->
        AppRouter().also { router ->
            AppRoute.routesFromIds(saved.filterIsInstance<String>()).forEach { router.navigate(it) }
        }
    },
)

/** 稳定路由器实例（跨重组身份不变），穿过配置变更存活 */
@Composable
fun rememberAppRouter(): AppRouter = rememberSaveable(saver = AppRouterSaver) { AppRouter() }
