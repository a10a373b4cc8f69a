/*
 * Exam categories, each pairing a Chinese display label with a numeric weight; FINAL weighs most.
 */
package com.cyrovio.schedule.core.data.study

/** 考试类型及其权重。 */
enum class ExamType(val label: String, val weight: Double) {
    QUIZ("小测", 0.05),
    MIDTERM("期中", 0.25),
    FINAL("期末", 0.40),
    PRACTICAL("实操", 0.15),
    PAPER("论文", 0.10),
    ASSESSMENT("考核", 0.05),
    OTHER("其他", 0.05)
}
