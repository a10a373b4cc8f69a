/*
 * Renders the read-only detail view for a single exam. A top bar is always shown, and below it one
 * of four states: loading, full-screen error, not-found, or the exam body. The public screen fills
 * in notes, attachments and the URL from the exam's raw data when the caller passes none, then
 * hands everything to the private body. The body works out the status from the item and the shared
 * `now` value, and builds a scrolling list of cards above a pinned bottom action bar. Attachment
 * taps and the action bar both send a URL out through `onEnter`.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.core.data.xxt.XxtAttachment
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtExamStatus

/* Possible attachment-bearing raw keys for exam detail. */
private val EXAM_ATTACHMENT_KEYS = listOf(
    "attachments", "files", "attachmentList", "fileList", "attach", "paper", "examFile",
)

/**
 * Exam detail (read-only): inline error → hero → countdown → exam info card →
 * score card (finished only) → notes card → attachments, with a bottom action bar.
 * [onEnter] opens the given URL. Empty [notes], [attachments] and a null [webUrl]
 * fall back to the raw exam data; without any URL the enter button is disabled.
 */
@Composable
fun XxtExamDetailScreen(
  item: XxtExamItem?,
  loading: Boolean = false,
  error: String? = null,
  onEnter: (String) -> Unit,
  notes: List<String> = emptyList(),
  attachments: List<XxtAttachment> = emptyList(),
  webUrl: String? = null,
  onRetry: () -> Unit = {},
  modifier: Modifier = Modifier,
) {
  // Read once here and passed down, so the body's status and its countdown text both come from the
  // same time value.
  val now = rememberXxtNow()

  XxtScreenFrame(modifier = modifier) {
    Column(modifier = Modifier.fillMaxSize()) {
      XxtDetailTopBar(title = "考试详情", subtitle = item?.courseName?.takeIf { it.isNotBlank() })
      // The branch order matters. The loading and error screens replace the content only while
      // there is no item. Once an item exists, `loading` is ignored and any error shows inline
      // inside the body. For example, `loading=true` with a cached item renders the body.
      when {
        loading && item == null -> Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.TopCenter,
        ) { XxtDetailLoading("正在获取考试详情…", modifier = Modifier.padding(16.dp)) }
        error != null && item == null -> Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.TopCenter,
        ) { XxtDetailError(message = error, onRetry = onRetry, modifier = Modifier.padding(16.dp)) }
        // This branch is reached when nothing is loading and there is no error, yet the item is
        // still null.
        item == null -> Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.TopCenter,
        ) {
          XxtDetailEmpty(
            glyph = XxtGlyph.Exams,
            title = "考试不存在",
            hint = "该考试可能已被老师取消，或链接已失效。",
            actionLabel = "重新加载",
            onAction = onRetry,
            modifier = Modifier.padding(16.dp),
          )
        }
        else -> XxtExamDetailBody(
          item = item,
          now = now,
          error = error,
          notes = notes.ifEmpty { xxtRawLines(item.raw) },
          attachments = attachments.ifEmpty { xxtRawAttachments(item.raw, EXAM_ATTACHMENT_KEYS) },
          webUrl = webUrl ?: xxtRawUrl(item.raw),
          onEnter = onEnter,
          onRetry = onRetry,
        )
      }
    }
  }
}

@Composable
private fun XxtExamDetailBody(
  item: XxtExamItem,
  now: Long,
  error: String?,
  notes: List<String>,
  attachments: List<XxtAttachment>,
  webUrl: String?,
  onEnter: (String) -> Unit,
  onRetry: () -> Unit,
) {
  // The status is recomputed from the item and `now` on each composition. Tone and badge kind are
  // both derived from it, so all three stay in step.
  val status = effectiveExamStatus(item, now)
  val tone = xxtExamTone(status)
  val badgeKind = xxtExamBadgeKind(status)
  val duration = xxtExamDuration(item)
  val score = xxtRawScore(item.raw)
  // The score card needs both a FINISHED status and a non-null raw score. A finished exam with no
  // score skips the card.
  val showScore = status == XxtExamStatus.FINISHED && score != null
  val finished = status == XxtExamStatus.FINISHED

  // There is no else branch, so this `when` must cover every status. Adding a new status means
  // updating it.
  val actionLabel = when (status) {
    XxtExamStatus.ONGOING, XxtExamStatus.NOT_STARTED -> "进入考试"
    XxtExamStatus.FINISHED -> "考试已结束"
    XxtExamStatus.UNKNOWN -> "查看考试"
  }
  // A missing URL is checked first, so even a finished exam without a URL gets the App reminder.
  // NOT_STARTED and UNKNOWN share the last message.
  val reminderBody = if (webUrl.isNullOrBlank()) {
    "未获取到考试网页地址，请在学习通 App 中参加考试。"
  } else if (finished) {
    "考试已结束，可在学习通查看答题情况。"
  } else if (status == XxtExamStatus.ONGOING) {
    "考试进行中，请尽快完成作答。"
  } else {
    "开考后进入考试页面，剩余时间以学习通为准。"
  }
  // An UNKNOWN status with a URL stays enabled and is labelled 查看考试. Any finished exam is
  // disabled, whether or not it has a URL.
  val canEnter = !finished && !webUrl.isNullOrBlank()

  Column(modifier = Modifier.fillMaxSize()) {
    // The weight makes the list take the height left over in the column. This keeps the action bar
    // fixed at the bottom instead of being pushed off screen.
    LazyColumn(
      modifier = Modifier.weight(1f),
      contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Only reachable with a non-null item, because a null item with an error is handled by the
      // full-screen error branch.
      if (error != null) {
        item(key = "exam-inline-error") {
          XxtDetailInlineError(message = error, onRetry = onRetry)
        }
      }

      // Blank or null titles and course names fall back to placeholder text, so the hero never
      // shows an empty line.
      item(key = "exam-hero") {
        XxtDetailHero(
          title = item.title.orEmpty().ifBlank { "未命名考试" },
          subtitle = item.courseName.orEmpty().ifBlank { "课程信息缺失" },
          glyph = XxtDetailGlyph.Trophy,
          tone = tone,
          badgeLabel = status.label,
          badgeKind = badgeKind,
        )
      }

      // FINISHED and UNKNOWN both fall to the neutral 考试时间 label. The target text comes from
      // `xxtExamTiming` with the same `now` used for the status.
      item(key = "exam-countdown") {
        val label = when (status) {
          XxtExamStatus.ONGOING -> "考试剩余"
          XxtExamStatus.NOT_STARTED -> "距开考"
          else -> "考试时间"
        }
        XxtCountdownHeader(
          label = label,
          targetDisplay = xxtExamTiming(item, now),
          startDisplay = item.startAtMillis?.let { XxtUiFormat.dateTime(it) } ?: "开考时间待定",
          tone = tone,
        )
      }

      item(key = "exam-meta") {
        XxtDetailSection(title = "考试信息") {
          XxtDetailKeyValue(
            label = "时间段",
            value = xxtExamRange(item),
            icon = XxtDetailGlyph.Calendar,
          )
          // Unlike location and duration below, a missing start time gives an empty string here
          // rather than placeholder text.
          XxtDetailKeyValue(
            label = "开考时间",
            value = item.startAtMillis?.let { XxtUiFormat.dateTime(it) } ?: "",
            icon = XxtDetailGlyph.Calendar,
          )
          // The end moment comes from `endMomentMillis`, not straight from a field. A null result
          // gives an empty value.
          XxtDetailKeyValue(
            label = "结束时间",
            value = endMomentMillis(item)?.let { XxtUiFormat.dateTime(it) } ?: "",
            icon = XxtDetailGlyph.Calendar,
          )
          XxtDetailKeyValue(
            label = "地点",
            value = item.location.orEmpty().ifBlank { "地点待定" },
            icon = XxtDetailGlyph.Pin,
          )
          XxtDetailKeyValue(
            label = "时长",
            value = duration.ifBlank { "未设置" },
            icon = XxtDetailGlyph.Clock,
          )
          XxtDetailKeyValue(
            label = "当前状态",
            value = status.label,
            icon = XxtDetailGlyph.Star,
            tone = tone,
          )
        }
      }

      if (showScore) {
        item(key = "exam-score") {
          XxtDetailSection(title = "考试成绩", badge = "已批阅") {
            Row(verticalAlignment = Alignment.Bottom) {
              DsText(text = XxtUiFormat.score(score), style = DsType.pageTitle.copy(color = DsColor.successText))
              Spacer(Modifier.width(5.dp))
              DsText(text = "分", style = DsType.helper.copy(color = DsColor.textBody), modifier = Modifier.padding(bottom = 4.dp))
            }
            Spacer(Modifier.height(6.dp))
            DsText("成绩来自学习通批阅结果，如有疑问请以学习通 App 为准。", style = DsType.helper)
          }
        }
      }

      // The section is always shown, with `notes.size` as its count. With zero notes it shows a
      // helper message in place of the list.
      item(key = "exam-notes") {
        XxtDetailSection(title = "注意事项", count = notes.size) {
          if (notes.isEmpty()) {
            DsText("老师暂未填写注意事项。", style = DsType.helper)
          } else {
            notes.forEachIndexed { index, note ->
              if (index > 0) DsDivider(inset = 0.dp)
              Row(verticalAlignment = Alignment.Top) {
                // A 6dp dot clipped with a 3dp continuous shape acts as the bullet. The text
                // beside it takes the remaining width through its weight.
                Box(
                  Modifier.size(6.dp).clip(dsContinuousShape(3.dp))
                    .background(DsColor.warning),
                )
                Spacer(Modifier.width(9.dp))
                DsText(
                  text = note,
                  style = DsType.body.copy(color = DsColor.textBody),
                  modifier = Modifier.weight(1f),
                )
              }
            }
          }
        }
      }

      item(key = "exam-attachments") {
        XxtAttachmentList(
          title = "考试附件",
          items = attachments,
          onAttachment = { attachment ->
            val url = attachment.url
            if (url.isNotBlank()) onEnter(url)
          },
        )
      }

      item(key = "exam-footer") { examFooter() }
    }

    // `enabled` gates the click, and the `webUrl?.let` guard also skips `onEnter` when the URL is
    // null. Finished exams use the helper text colour instead of the status tone.
    XxtBottomActionBar(
      label = actionLabel,
      onClick = { webUrl?.let(onEnter) },
      enabled = canEnter,
      tone = if (finished) DsColor.textHelper else tone,
      icon = XxtDetailGlyph.Trophy,
      hint = reminderBody,
    )
  }
}
