/*
 * Horizontal alignment choices for poster text: start, center, or end.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterTextAlign { Start, Center, End }
