package com.cyrovio.schedule.core.domain.poster

/** 底纹种类。 */
enum class PosterTextureKind { NONE, DOT_GRID, FINE_GRID, DIAGONAL, PAPER_FIBER, HALFTONE, CONFETTI, VIGNETTE }
