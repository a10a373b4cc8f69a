package com.cyrovio.schedule.compose

/**
 * 路由可用性校验（AppRouter.navigate / AppViewModel.selectTab、navigate 共用）：
 * 学习通（xxt-*）页面在本构建中全部可用，其余路由不受此校验影响。
 */
fun isXxtRouteAvailable(route: String): Boolean = true
