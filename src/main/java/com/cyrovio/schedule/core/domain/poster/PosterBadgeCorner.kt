/*
 * Four badge corners; PosterBadgeMark treats TopEnd as the week badge.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterBadgeCorner { TopStart, TopEnd, BottomStart, BottomEnd }
