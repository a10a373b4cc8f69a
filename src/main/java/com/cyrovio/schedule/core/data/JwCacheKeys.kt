/*
 * Key strings for JwCache. The plain keys name whole sections, and the functions build per-term
 * keys such as "exams:" plus the term, which stay separate from EXAMS.
 */
package com.cyrovio.schedule.core.data

/** JwCache key 常量 */
object JwCacheKeys {
    const val GRADES = "grades"
    const val EXAMS = "exams"
    const val TEACHING_PROGRESS = "teaching_progress"
    const val ANNOUNCEMENTS = "announcements"
    const val SCHEDULE_CHANGES = "schedule_changes"
    const val TRAINING_PLAN = "training_plan"
    const val TEXTBOOK_TERMS = "textbook_terms"
    fun textbooks(term: String) = "textbooks:$term"
    fun exams(term: String) = "exams:$term"
}
