/*
 * Holds every text string a poster shows. It also offers two queries over the single-line fields:
 * which are non-blank and which is longest.
 */
package com.cyrovio.schedule.core.domain.poster

data class PosterCopy(
    val kicker: String,
    val masthead: String,
    val title: String,
    val subtitle: String,
    val termLine: String,
    val statLine: String,
    val weekLine: String,
    val dateRange: String,
    val coverLines: List<String>,
    val footerPrimary: String,
    val footerSecondary: String,
    val watermark: String,
    val stamp: String,
    val quote: String,
    val shareCaption: String,
    val issueNo: String,
    val pageMark: String,
) {
    fun nonEmptyLines(): List<String> = listOf(
        kicker, masthead, title, subtitle, termLine, statLine,
        weekLine, dateRange, footerPrimary, footerSecondary,
        watermark, stamp, quote, shareCaption, issueNo, pageMark,
    ).filter { it.isNotBlank() }

    /**
     * Ties go to the earliest field in the list order, and an empty result becomes "".
     */
    fun longestLine(): String = nonEmptyLines().maxByOrNull { it.length }.orEmpty()
}
