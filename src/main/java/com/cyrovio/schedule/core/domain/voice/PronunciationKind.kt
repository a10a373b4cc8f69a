/*
 * Categories of pronunciation rewrites, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

enum class PronunciationKind(val label: String) {
    CourseAbbreviation("课程缩写"),
    Acronym("英文缩写"),
    Unit("单位"),
    Symbol("符号"),
    Polyphone("多音字"),
    Number("数字"),
}
