/*
 * Lists four grade scales, each carrying its Chinese display label.
 */
package com.cyrovio.schedule.core.data.academic

enum class GradeScale(val label: String) { Point4("4.0 制绩点"), Point5("5.0 制绩点"), Level("等级"), Raw("百分制") }
