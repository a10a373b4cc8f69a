/*
 * A labeled metric value with an optional unit and caption, Neutral in tone by default.
 */
package com.cyrovio.schedule.compose.social

data class SocialMetric(
    val label: String,
    val value: String,
    val unit: String? = null,
    val caption: String? = null,
    val tone: SocialTone = SocialTone.Neutral,
)
