/*
 * Turns app data into ordered screen-reader labels for each voice-enabled page, and into short
 * spoken summaries. Each page function builds its items in reading order inside `buildList`, using
 * `ScreenReaderLabels` helpers or a direct `ScreenReaderLabel`. It then wraps the items in a
 * `VoiceLabelSet` with the page, a title and a summary. The object keeps no state, so its
 * functions can be called in any order. Lists start with a heading, number their items from 1, and
 * add an `Empty` status item when the input list is empty.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * VoiceOver / TalkBack 语义生成器。
 *
 * 每个页面返回一个 [VoiceLabelSet]：页面标题、摘要，以及按朗读顺序排列的标注列表。
 */
object VoicePageLabels {

  /** 首页 */
  fun home(
    courseCount: Int,
    nextCourseLabel: String?,
    taskCount: Int,
    examCount: Int,
  ): VoiceLabelSet {
    // The heading and the course-count status always come first. The next-course card appears only
    // when a label is passed in, so the list has five or six items.
    val items = buildList {
      add(ScreenReaderLabels.heading("今日概览", "$courseCount 门课"))
      add(
        ScreenReaderLabels.status(
          name = "今日课程",
          value = if (courseCount == 0) "没有课" else "$courseCount 门",
        ),
      )
      if (nextCourseLabel != null) {
        add(
          ScreenReaderLabel(
            role = LabelRole.Card,
            name = "下一门课",
            value = nextCourseLabel,
            hint = "双击朗读这节课",
          ),
        )
      }
      add(ScreenReaderLabels.button("朗读今日简报", "双击生成并朗读"))
      add(ScreenReaderLabels.button("查看作业 $taskCount 项", "双击打开作业列表"))
      add(ScreenReaderLabels.button("查看考试 $examCount 场", "双击打开考试列表"))
    }
    // When there are no courses, the summary leaves out the task count. For example, 3 courses and
    // 2 tasks give "今天 3 门课，2 项作业", but 0 courses gives only "今天没有课".
    return VoiceLabelSet(
      page = VoicePage.Home,
      title = "首页",
      summary = if (courseCount == 0) "今天没有课" else "今天 $courseCount 门课，$taskCount 项作业",
      items = items,
    )
  }

  /** 课表页 */
  fun schedule(courses: List<CourseLabelInput>, dayLabel: String = "本周"): VoiceLabelSet {
    val items = buildList {
      add(ScreenReaderLabels.heading("$dayLabel 课表", "${courses.size} 门课"))
      // The position is 1-based within the whole list. For 3 courses, the second one reads as
      // position 2 of 3. A live course is marked `Current`.
      courses.forEachIndexed { index, course ->
        add(
          ScreenReaderLabels.listItem(
            name = "${course.dayLabel}${course.sectionLabel}，${course.courseName}",
            position = index + 1,
            total = courses.size,
            state = if (course.isLive) LabelState.Current else null,
            value = buildString {
              // The location comes first, then the teacher if not blank, then a conflict marker.
              // If all of these are empty, `ifBlank` turns the value into null, so no value is
              // attached.
              append(course.location)
              if (course.teacher.isNotBlank()) append("，").append(course.teacher)
              if (course.hasConflict) append("，有冲突")
            }.ifBlank { null },
            hint = "双击查看课程详情",
          ),
        )
      }
      // This status item follows the heading only when the list is empty, which leaves exactly two
      // items.
      if (courses.isEmpty()) {
        add(
          ScreenReaderLabel(
            role = LabelRole.Status,
            name = "本周没有课程",
            state = LabelState.Empty,
          ),
        )
      }
    }
    return VoiceLabelSet(
      page = VoicePage.Schedule,
      title = "$dayLabel 课表",
      summary = "${courses.size} 门课",
      items = items,
    )
  }

  /** 作业页 */
  fun assignments(items: List<AssignmentLabelInput>): VoiceLabelSet {
    // The list is named `out` because the parameter already uses the name `items`.
    val out = buildList {
      add(ScreenReaderLabels.heading("作业", "${items.size} 项"))
      items.forEachIndexed { index, assignment ->
        add(
          ScreenReaderLabels.listItem(
            name = assignment.title,
            position = index + 1,
            total = items.size,
            state = if (assignment.overdue) LabelState.Error else null,
            value = buildString {
              // Overdue assignments get the `Error` state and a different hint. The due label is
              // always appended, so the value is null only when every part is blank.
              if (assignment.courseName.isNotBlank()) {
                append(assignment.courseName).append("，")
              }
              append(assignment.dueLabel)
              if (assignment.status.isNotBlank()) {
                append("，").append(assignment.status)
              }
            }.ifBlank { null },
            hint = if (assignment.overdue) "双击查看并处理逾期作业" else "双击查看作业详情",
          ),
        )
      }
      if (items.isEmpty()) {
        add(
          ScreenReaderLabel(
            role = LabelRole.Status,
            name = "没有待办作业",
            state = LabelState.Empty,
          ),
        )
      }
    }
    return VoiceLabelSet(
      page = VoicePage.Assignments,
      title = "作业",
      summary = "共 ${items.size} 项",
      items = out,
    )
  }

  /** 考试页 */
  fun exams(items: List<ExamLabelInput>): VoiceLabelSet {
    val out = buildList {
      add(ScreenReaderLabels.heading("考试安排", "${items.size} 场"))
      // Blank parts are dropped before joining, and the seat gets its "座位 " prefix only when it is
      // present. For example, "周五", a blank time, "A101" and seat "12" give "周五，A101，座位 12".
      items.forEachIndexed { index, exam ->
        add(
          ScreenReaderLabels.listItem(
            name = exam.courseName,
            position = index + 1,
            total = items.size,
            value = listOf(
              exam.dateLabel,
              exam.timeLabel,
              exam.location,
              exam.seatNumber.takeIf(String::isNotBlank)?.let { "座位 $it" }.orEmpty(),
            ).filter(String::isNotBlank).joinToString("，").ifBlank { null },
            hint = "双击查看考试详情",
          ),
        )
      }
      if (items.isEmpty()) {
        add(
          ScreenReaderLabel(
            role = LabelRole.Status,
            name = "没有考试安排",
            state = LabelState.Empty,
          ),
        )
      }
    }
    return VoiceLabelSet(
      page = VoicePage.Exams,
      title = "考试安排",
      summary = "共 ${items.size} 场",
      items = out,
    )
  }

  /** 语音首页朗读队列 */
  fun voiceHome(
    script: SpeechScript,
    snapshot: ReadAloudSnapshot,
    speed: Float = 1.0f,
  ): VoiceLabelSet {
    // The current segment and the set of finished segment ids are worked out once, so each
    // segment's state is a simple lookup.
    val currentId = snapshot.current?.segmentId
    val completedIds = snapshot.completed.map { it.segmentId }.toSet()
    val items = buildList {
      add(ScreenReaderLabels.heading(script.title, "${script.segmentCount} 段"))
      add(
        ScreenReaderLabel(
          role = LabelRole.Status,
          name = "朗读状态",
          state = when (snapshot.status) {
            // `Interrupted` is read the same as `Paused`, and `Idle` is read as `Empty`.
            ReadAloudStatus.Playing -> LabelState.Playing
            ReadAloudStatus.Paused -> LabelState.Paused
            ReadAloudStatus.Completed -> LabelState.Finished
            ReadAloudStatus.Interrupted -> LabelState.Paused
            ReadAloudStatus.Idle -> LabelState.Empty
          },
          value = buildString {
            // The spoken index counts finished segments, plus one if a segment is current. For
            // example, 4 finished and one playing gives "第 5 段". Idle with nothing finished gives
            // "第 0 段".
            val index = snapshot.completedCount + if (snapshot.current != null) 1 else 0
            append("第 ").append(index).append(" 段，")
            append("共 ").append(snapshot.totalCount).append(" 段，")
            append("语速 ").append(String.format("%.1f", speed)).append(" 倍")
          },
        ),
      )
      // The button reads "pause" only while the status is `Playing`. Every other status shows the
      // start label.
      add(
        ScreenReaderLabels.button(
          name = if (snapshot.status == ReadAloudStatus.Playing) "暂停朗读" else "开始朗读",
          hint = "双击" + if (snapshot.status == ReadAloudStatus.Playing) "暂停" else "播放",
        ),
      )
      add(ScreenReaderLabels.button("上一段", "双击回到上一句"))
      add(ScreenReaderLabels.button("下一段", "双击跳过这一句"))
      add(ScreenReaderLabels.button("重复这一段", "双击重听"))
      // Each section gets its own heading. Segment positions restart at 1 in each section, while
      // the status line above counts across the whole script.
      script.sections.forEach { section ->
        add(
          ScreenReaderLabels.heading(
            section.title,
            "${section.segments.size} 句",
          ),
        )
        // The current check comes before the completed check, so a segment that is both reads as
        // `Playing`. The value always gives the pause length and adds the spoken form only when
        // `hasPronunciationDiff` is true.
        section.segments.forEachIndexed { segmentIndex, segment ->
          add(
            ScreenReaderLabels.listItem(
              name = segment.text,
              position = segmentIndex + 1,
              total = section.segments.size,
              state = when {
                segment.id == currentId -> LabelState.Playing
                segment.id in completedIds -> LabelState.Finished
                else -> null
              },
              value = "停顿 ${segment.pauseAfterMs} 毫秒" +
                segment.spokenText.takeIf { segment.hasPronunciationDiff }
                  ?.let { "，读法：$it" }
                  .orEmpty(),
              hint = "双击从这一段开始朗读，长按显示更多控制",
            ),
          )
        }
      }
    }
    // The estimated duration in the summary uses the same speed that the status line shows.
    return VoiceLabelSet(
      page = VoicePage.VoiceHome,
      title = "语音朗读",
      summary = "共 ${script.segmentCount} 段，约 ${SpeechSegmenter.formatDuration(script.durationMs(speed))}",
      items = items,
    )
  }

  /** 简报页 */
  fun briefing(brief: VoiceBrief): VoiceLabelSet {
    val items = buildList {
      // The scope label and "简报" are joined without a space, and the weekday label is spoken as
      // the heading's value.
      add(ScreenReaderLabels.heading("${brief.scope.label}简报", brief.weekdayLabel))
      add(
        ScreenReaderLabel(
          role = LabelRole.Card,
          name = brief.headline,
          value = brief.summary,
          hint = "双击朗读完整简报",
        ),
      )
      // Urgent highlights are marked `Current`, and each one is numbered among the highlights
      // only.
      brief.highlights.forEachIndexed { index, highlight ->
        add(
          ScreenReaderLabels.listItem(
            name = highlight.kind.label,
            position = index + 1,
            total = brief.highlights.size,
            state = if (highlight.isUrgent) LabelState.Current else null,
            value = highlight.text,
            hint = "双击朗读这一条",
          ),
        )
      }
      // There is one button per action, and its hint speaks the action's command text.
      brief.actions.forEach { action ->
        add(
          ScreenReaderLabels.button(
            name = action.label,
            hint = "双击执行：${action.command}",
          ),
        )
      }
    }
    return VoiceLabelSet(
      page = VoicePage.Briefing,
      title = "${brief.scope.label}简报",
      summary = brief.summary,
      items = items,
    )
  }

  /** 语音设置页 */
  fun settings(settings: VoiceSettings): VoiceLabelSet {
    val items = buildList {
      add(
        ScreenReaderLabels.heading(
          "语音设置",
          "语速 ${VoiceSettingsSummary.formatSpeed(settings.speed)}",
        ),
      )
      // Speed goes through `VoiceSettingsSummary.formatSpeed`, while pitch below uses a plain
      // one-decimal format.
      add(
        ScreenReaderLabels.slider(
          name = "语速",
          value = VoiceSettingsSummary.formatSpeed(settings.speed),
          hint = "左右拖动调整，范围 0.5 到 2.0 倍",
        ),
      )
      add(
        ScreenReaderLabels.slider(
          name = "音调",
          value = String.format("%.1f", settings.pitch),
          hint = "左右拖动调整",
        ),
      )
      // The volume is scaled by 100 and truncated, not rounded. For example, 0.755 becomes 75.5
      // and is read as "75%".
      add(
        ScreenReaderLabels.slider(
          name = "音量",
          value = "${(settings.volume * 100).toInt()}%",
          hint = "左右拖动调整",
        ),
      )
      add(
        ScreenReaderLabels.combo(
          name = "音色",
          value = settings.timbre.label,
          hint = "双击选择音色",
        ),
      )
      add(
        ScreenReaderLabels.combo(
          name = "打断策略",
          value = settings.interruptPolicy.label,
          hint = "双击选择策略",
        ),
      )
      add(
        ScreenReaderLabels.switch(
          name = "自动续读",
          checked = settings.autoResume,
          desc = "插播结束后回到原位置",
        ),
      )
      add(ScreenReaderLabels.switch("朗读老师", settings.readTeachers))
      add(ScreenReaderLabels.switch("朗读地点", settings.readLocations))
      add(ScreenReaderLabels.switch("朗读周次", settings.readWeeks))
      add(
        ScreenReaderLabels.switch(
          name = "SSML 多音字",
          checked = settings.useSsml,
          desc = "用拼音标注多音字",
        ),
      )
      // The quiet-period description serves both as this switch's description and as the value of
      // the time-range combo that follows.
      add(
        ScreenReaderLabels.switch(
          name = "免打扰",
          checked = settings.quiet.enabled,
          desc = settings.quiet.describe(),
        ),
      )
      add(
        ScreenReaderLabels.combo(
          name = "免打扰时段",
          value = settings.quiet.describe(),
          hint = "双击编辑开始与结束时间",
        ),
      )
      // There is one switch per `AnnounceTrigger` entry, in declaration order, and each is checked
      // when `settings.has` reports that trigger.
      AnnounceTrigger.entries.forEach { trigger ->
        add(
          ScreenReaderLabels.switch(
            name = trigger.label,
            checked = settings.has(trigger),
            desc = trigger.description,
          ),
        )
      }
    }
    return VoiceLabelSet(
      page = VoicePage.VoiceSettings,
      title = "语音设置",
      summary = "语速 ${VoiceSettingsSummary.formatSpeed(settings.speed)}，${if (settings.quiet.enabled) "免打扰已开启" else "免打扰关闭"}",
      items = items,
    )
  }

  /** 命令帮助 */
  fun commandHelp(sections: List<CommandHelpSection>): VoiceLabelSet {
    // The total counts entries across all sections. It feeds both the heading and the summary.
    val total = sections.sumOf { it.entries.size }
    val items = buildList {
      add(ScreenReaderLabels.heading("命令帮助", "$total 条"))
      add(
        ScreenReaderLabel(
          role = LabelRole.SearchField,
          name = "搜索命令",
          state = null,
          hint = "输入关键词过滤命令",
        ),
      )
      sections.forEach { section ->
        add(ScreenReaderLabels.heading(section.title, section.description))
        section.entries.forEachIndexed { index, entry ->
          val aliases = entry.aliases.take(3).joinToString("、")
          add(
            ScreenReaderLabels.listItem(
              name = entry.canonical,
              position = index + 1,
              total = section.entries.size,
              value = listOf(
                entry.description,
                if (aliases.isBlank()) "" else "也可以说：$aliases",
              ).filter(String::isNotBlank).joinToString("，"),
              hint = "双击试听示例：${entry.example}",
            ),
          )
        }
      }
    }
    return VoiceLabelSet(
      page = VoicePage.CommandHelp,
      title = "命令帮助",
      summary = "共 $total 条命令",
      items = items,
    )
  }

  /** 语音设置整页摘要 */
  fun settingsSummary(settings: VoiceSettings): String = buildString {
    // This returns one plain sentence instead of a label set, built from speed, timbre and the
    // trigger summary, each followed by its own punctuation.
    append("语音设置。")
    append("语速 ").append(VoiceSettingsSummary.formatSpeed(settings.speed)).append("，")
    append("音色 ").append(settings.timbre.label).append("，")
    append(VoiceSettingsSummary.triggerSummary(settings)).append("。")
  }

  /** 语音首页摘要 */
  fun voiceHomeSummary(script: SpeechScript): String = buildString {
    append("朗读预览。")
    append(script.title).append("，")
    append("共 ").append(script.segmentCount).append(" 段，")
    // `durationMs` is called with no argument here, while `voiceHome` passes the chosen speed. The
    // two summaries can therefore give different durations for the same script.
    append("约 ").append(SpeechSegmenter.formatDuration(script.durationMs())).append("。")
  }
}
