/*
 * Lists the transcript sort orders, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.data.academic

enum class TranscriptSort(val label: String) { TermThenCode("按学期 + 课程代码"), TermThenName("按学期 + 课程名"), CreditDesc("按学分从高到低"), ScoreAsc("按成绩从低到高"), ScoreDesc("按成绩从高到低") }
