/*
 * Bundles review query criteria into one immutable value; each field has a default, so callers set
 * only what they need and derive variants with copy().
 */
package com.cyrovio.schedule.core.data.social

data class ReviewFilter(
    val courseId: String? = null,
    val teacher: String? = null,
    val semester: String? = null,
    val minOverall: Double = 0.0,
    val onlyAnonymous: Boolean = false,
    val onlyWithText: Boolean = false,
    val onlyRecommended: Boolean = false,
    val tag: String? = null,
    val keyword: String = "",
    val includeFolded: Boolean = false,
    val onlyMine: Boolean = false,
)
