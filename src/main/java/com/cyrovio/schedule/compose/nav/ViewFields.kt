package com.cyrovio.schedule.compose.nav

/**
 * 纯视图态（滚动位置、展开项等由各屏自行挂在子类上）；[ScreenState.reset] 不清它。
 */
class ViewFields
