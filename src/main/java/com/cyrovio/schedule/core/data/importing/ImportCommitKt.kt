@file:JvmName("ImportCommitKt")

package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.JwApi

/**
 * 委托 ImportDrafts 将草稿转换为 JwApi.ImportedCourse 列表。
 */
fun ImportDraft.toImportedCourses(): List<JwApi.ImportedCourse> =
    ImportDrafts.toImportedCourses(this)
