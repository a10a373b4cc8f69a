package com.cyrovio.schedule.compose.reminders

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.model.Course

/** Courses of the currently selected term that reminders can cover. */
fun reminderScopeCourses(vm: AppViewModel): List<Course> = vm.repo.coursesForSelectedTerm()
