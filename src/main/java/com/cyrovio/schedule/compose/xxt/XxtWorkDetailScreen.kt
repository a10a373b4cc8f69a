/*
 * Renders the detail page for one homework item. The public composable picks a loading, error,
 * empty or content view from whether a work item is present, and only the content view reaches the
 * body. The body computes the effective status once against a shared "now", and that status drives
 * the colours, badge, action label, hint and whether the bottom action bar is enabled. Submit
 * records come from a list stored in the item's raw map when one exists; otherwise a single record
 * is built from the item's own submit count and score.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkStatus

@Composable
fun XxtWorkDetailScreen(
    work: XxtWorkItem?,
    loading: Boolean = false,
    error: String? = null,
    onOpenWeb: (String) -> Unit,
    webUrl: String? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The same timestamp is passed to the body, so the status, the remaining-time label and the
    // deadline tone all agree within one composition.
    val now = rememberXxtNow()
    XxtScreenFrame(modifier = modifier) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle is null when there is no work item or its course name is blank.
            XxtDetailTopBar(title = "作业详情", subtitle = work?.courseName?.ifBlank { null })
            // The branches are checked in order, so loading beats error when both are set and no
            // work is held. Once a work item is present, loading and error no longer replace the
            // content; the error instead appears inline inside the body.
            when {
                loading && work == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    XxtDetailLoading(label = "正在获取作业详情…", modifier = Modifier.padding(16.dp))
                }

                error != null && work == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    XxtDetailError(message = error, onRetry = onRetry, modifier = Modifier.padding(16.dp))
                }

                // This branch is reached only with no work, no loading and no error. The retry
                // callback doubles as the reload action.
                work == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    XxtDetailEmpty(
                        glyph = XxtGlyph.Works,
                        title = "作业不存在",
                        body = "该作业可能已被老师撤回，或链接已失效。",
                        modifier = Modifier.padding(16.dp),
                        actionLabel = "重新加载",
                        onAction = onRetry,
                    )
                }

                else -> XxtWorkDetailBody(
                    item = work,
                    now = now,
                    error = error,
                    webUrl = webUrl ?: xxtRawUrl(work.raw),
                    onOpenWeb = onOpenWeb,
                    onRetry = onRetry,
                )
            }
        }
    }
}

@Composable
private fun XxtWorkDetailBody(
    item: XxtWorkItem,
    now: Long,
    error: String?,
    webUrl: String?,
    onOpenWeb: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // Every later status-dependent value comes from this single call, so all of the sections show
    // the same state.
    val status = item.effectiveStatus(now)
    val statusColor = xxtWorkTone(status)
    val badgeKind = xxtWorkBadgeKind(status)
    val questionCount = xxtRawInt(item.raw, WORK_QUESTION_KEYS)
    val submitRecords = xxtWorkSubmitRecords(item)
    // Submitted and graded items switch the countdown header from remaining time to the grading
    // status.
    val hasSubmitted = status == XxtWorkStatus.SUBMITTED || status == XxtWorkStatus.GRADED
    val overdue = status == XxtWorkStatus.EXPIRED
    // The when has no else branch, so adding a new XxtWorkStatus value stops compilation until a
    // label is chosen for it.
    val actionLabel = when (status) {
        XxtWorkStatus.NOT_STARTED, XxtWorkStatus.UNKNOWN -> "去提交"
        XxtWorkStatus.SUBMITTED -> "查看作答记录"
        XxtWorkStatus.GRADED -> "查看答题结果"
        XxtWorkStatus.EXPIRED -> "已截止"
    }
    // A missing URL takes priority over every status. An expired item with no URL shows the
    // missing-address hint, not the deadline hint.
    val statusHint = if (webUrl.isNullOrBlank()) {
        "未获取到作业网页地址，请在学习通 App 中完成作业。"
    } else when {
        overdue -> "作业已截止，无法继续提交。"
        hasSubmitted -> "在网页端可查看作答记录与批阅结果。"
        else -> "提交入口在网页端，答题与附件上传均在学习通完成。"
    }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the leftover height, which keeps the action bar below it
        // pinned to the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 4.dp,
                end = 16.dp,
                bottom = 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This inline error shows only while a work item exists; with no item, the full-screen
            // error view handles the same case.
            if (error != null) {
                item(key = "work-inline-error") {
                    XxtDetailInlineError(message = error, onRetry = onRetry)
                }
            }
            // Blank course and teacher values are dropped before joining. For example, course "高数"
            // with a blank teacher yields "高数", and if both are blank the fallback text is used.
            item(key = "work-hero") {
                XxtDetailHero(
                    title = item.title.ifBlank { "未命名作业" },
                    subtitle = listOfNotNull(
                        item.courseName.ifBlank { null },
                        item.teacher.ifBlank { null },
                    ).joinToString(" · ").ifBlank { "课程与教师信息缺失" },
                    glyph = XxtDetailGlyph.Edit,
                    tone = statusColor,
                    badge = status.label,
                    badgeKind = badgeKind,
                )
            }
            // The caption colour follows the deadline only while the item is not yet submitted.
            item(key = "work-countdown") {
                XxtCountdownHeader(
                    label = if (hasSubmitted) "批阅状态" else "距截止",
                    value = if (hasSubmitted) status.label else xxtRemainingLabel(item, now),
                    caption = XxtUiFormat.deadline(item.deadlineAtMillis),
                    captionColor = if (hasSubmitted) DsColor.textHelper else xxtDeadlineTone(item, now),
                )
            }
            item(key = "work-meta") {
                XxtDetailSection(
                    title = "作业信息",
                ) {
                    XxtDetailKeyValue(label = "课程", value = item.courseName)
                    XxtDetailKeyValue(label = "教师", value = item.teacher)
                    XxtDetailKeyValue(
                        label = "截止时间",
                        value = item.deadlineAtMillis?.let(XxtUiFormat::dateTime).orEmpty(),
                        glyph = XxtDetailGlyph.Calendar,
                    )
                    // The question count is read from the first matching alias key in the raw map;
                    // when none is found, the value is empty.
                    XxtDetailKeyValue(
                        label = "题目数",
                        value = questionCount?.let { "$it 题" }.orEmpty(),
                        glyph = XxtDetailGlyph.Trophy,
                    )
                    // A zero or negative count leaves the value empty instead of showing "0 次".
                    XxtDetailKeyValue(
                        label = "提交次数",
                        value = if (item.submitCount > 0) "${item.submitCount} 次" else "",
                        glyph = XxtDetailGlyph.Edit,
                    )
                    XxtDetailKeyValue(
                        label = "成绩",
                        value = item.score?.let(XxtUiFormat::score).orEmpty(),
                        glyph = XxtDetailGlyph.Trophy,
                        valueColor = if (item.score != null) DsColor.successText else null,
                    )
                    XxtDetailKeyValue(
                        label = "当前状态",
                        value = status.label,
                        glyph = XxtDetailGlyph.Star,
                        valueColor = statusColor,
                    )
                }
            }
            // Tapping an attachment that has a blank URL does nothing.
            item(key = "work-attachments") {
                XxtAttachmentList(
                    title = "作业附件",
                    attachments = item.attachments,
                    onOpen = { attachment ->
                        if (attachment.url.isNotBlank()) onOpenWeb(attachment.url)
                    },
                )
            }
            // The badge counts the derived records, which can differ from submitCount. With the
            // fallback path, a submitCount of 3 still gives a badge of 1.
            item(key = "work-submits") {
                XxtDetailSection(
                    title = "我的提交记录",
                    subtitle = if (item.submitCount > 0) "累计 ${item.submitCount} 次" else null,
                    countBadge = submitRecords.size,
                ) {
                    if (submitRecords.isEmpty()) {
                        DsText(
                            text = "还没有提交记录，完成作答后这里会显示提交时间与成绩。",
                            style = DsType.helper,
                        )
                    } else {
                        // A divider is drawn only before the second and later rows, so no divider
                        // sits above the first record.
                        submitRecords.forEachIndexed { index, record ->
                            if (index > 0) {
                                DsDivider(Modifier, 0.dp)
                            }
                            XxtWorkSubmitRecordRow(record = record)
                        }
                    }
                }
            }
            item(key = "work-footer") {
                Spacer(Modifier.height(4.dp))
            }
        }
        // The button is disabled when the item is overdue or there is no URL. The null-safe call
        // also keeps the handler from forwarding a null URL.
        XxtBottomActionBar(
            actionLabel = actionLabel,
            onAction = { webUrl?.let(onOpenWeb) },
            enabled = !overdue && !webUrl.isNullOrBlank(),
            actionColor = if (overdue) DsColor.textHelper else statusColor,
            actionGlyph = XxtDetailGlyph.Edit,
            hint = statusHint,
        )
    }
}

/**
 * Shows one submit record as a numbered tile, its state, its time, and its score when one exists.
 */
@Composable
private fun XxtWorkSubmitRecordRow(record: XxtWorkSubmitRecord) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .clip(dsContinuousShape(10.dp))
                .background(DsColor.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // The number is the record's position in the raw list, or the submit count for a
            // derived record.
            DsText(
                text = record.order.toString(),
                style = DsType.badge.copy(color = DsColor.primary, fontWeight = DsType.weightBold),
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            DsText(
                text = record.state,
                style = DsType.body.copy(color = DsColor.textTitle, fontWeight = DsType.weightSemi),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // A record without a parsable time shows a placeholder instead of an empty line.
            DsText(
                text = record.submittedAtMillis?.let(XxtUiFormat::dateTime)
                    ?: "提交时间未知",
                style = DsType.helper,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The score column is left out entirely when there is no score, and the state column then
        // takes the freed width.
        if (record.score != null) {
            DsText(
                text = "${XxtUiFormat.score(record.score)} 分",
                style = DsType.badge.copy(color = DsColor.successText, fontWeight = DsType.weightBold),
                maxLines = 1,
            )
        }
    }
}

/**
 * Alias keys tried for the question count, since the raw payload can use any of these names.
 */
private val WORK_QUESTION_KEYS = listOf(
    "questionCount",
    "questionNum",
    "questions",
    "totalQuestion",
    "topicCount",
    "itemCount",
)

/**
 * Alias keys for the submit-history list; they are matched against raw keys without regard to
 * case.
 */
private val WORK_SUBMIT_LIST_KEYS = listOf(
    "submits",
    "submitList",
    "submitHistory",
    "submitRecords",
    "history",
    "records",
)

/**
 * Alias keys for a record's submit time; the same list is used on the item's own raw map in the
 * fallback.
 */
private val WORK_SUBMIT_TIME_KEYS = listOf(
    "submitTime",
    "submittedAt",
    "submitAt",
    "handInTime",
    "handtime",
    "time",
    "date",
    "createTime",
)

/**
 * Alias keys for a record's state text; when none match, the state falls back to "已提交".
 */
private val WORK_SUBMIT_STATE_KEYS = listOf(
    "state",
    "status",
    "result",
    "stateDesc",
    "resultDesc",
)

/**
 * Builds the submit history as records, either parsed from a raw list or derived as one fallback
 * record. It returns an empty list when neither source has data.
 */
private fun xxtWorkSubmitRecords(work: XxtWorkItem): List<XxtWorkSubmitRecord> {
    // Only an entry whose value really is a List qualifies. If several keys match, the map's
    // iteration order decides which one is used.
    val entry = work.raw.entries.firstOrNull { (key, value) ->
        WORK_SUBMIT_LIST_KEYS.any { it.equals(key, ignoreCase = true) } && value is List<*>
    }
    val list = entry?.value as? List<*>
    if (!list.isNullOrEmpty()) {
        val records = list.mapIndexedNotNull { index, element ->
            val raw = element as? Map<*, *> ?: return@mapIndexedNotNull null
            // Keys are turned into strings, and a null key becomes "", so the string-keyed lookups
            // below can read the entry.
            val normalized = raw.entries.associate { (key, value) -> (key?.toString() ?: "") to value }
            XxtWorkSubmitRecord(
                order = index + 1,
                submittedAtMillis = xxtRawTime(normalized, WORK_SUBMIT_TIME_KEYS),
                score = xxtRawScore(normalized),
                state = xxtRawText(normalized, WORK_SUBMIT_STATE_KEYS) ?: "已提交",
            )
        }
        // A list with no map elements produces no records, so control falls through to the
        // fallback.
        if (records.isNotEmpty()) return records
    }
    // No usable submit list: derive a single record from the work's own count and score.
    if (work.submitCount <= 0 && work.score == null) return emptyList()
    val submittedAt = xxtRawTime(work.raw, WORK_SUBMIT_TIME_KEYS)
    // For example, submitCount 0 with a score of 85 gives order 1 and state "已提交", while
    // submitCount 3 gives order 3 and state "第 3 次提交".
    return listOf(
        XxtWorkSubmitRecord(
            order = work.submitCount.coerceAtLeast(1),
            submittedAtMillis = submittedAt,
            score = work.score,
            state = if (work.submitCount > 1) "第 ${work.submitCount} 次提交" else "已提交",
        ),
    )
}
