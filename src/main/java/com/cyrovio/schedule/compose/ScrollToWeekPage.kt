/*
 * Jumps without animation to a 1-based week's page, so week 1 is page 0.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToWeekPage(pagerState: PagerState, currentWeek: Int) {
    pagerState.scrollToPage(currentWeek - 1)
}
