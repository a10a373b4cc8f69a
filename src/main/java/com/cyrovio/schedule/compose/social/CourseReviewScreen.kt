/*
 * Renders the course review page from caller-supplied state: a course chip row, a single-choice
 * filter chip row, an optional summary card, sort links, the review cards and a bottom sheet for
 * choosing a report reason. Data flows one way. Every tap is sent back through a callback, and the
 * screen redraws from the new parameters. Only two pieces of UI state live here: which review is
 * being reported and which reviews are expanded. The sheet and the cards share the first, since a
 * card's report tap fills it and a reason pick consumes it.
 */
package com.cyrovio.schedule.compose.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSheetOption
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.social.ReportReason
import com.cyrovio.schedule.core.data.social.ReviewCard
import com.cyrovio.schedule.core.data.social.ReviewDimension
import com.cyrovio.schedule.core.data.social.ReviewFilter
import com.cyrovio.schedule.core.data.social.ReviewSort
import com.cyrovio.schedule.core.data.social.ReviewSummary

/**
 * 课程评价页：课程切换、筛选、排序、评价列表，以及举报原因弹层。
 */
@Composable
fun CourseReviewScreen(
    state: SocialUiState,
    summary: ReviewSummary,
    cards: List<ReviewCard>,
    courses: List<String>,
    selectedCourse: String?,
    sort: ReviewSort,
    filter: ReviewFilter,
    onCourseChange: (String?) -> Unit,
    onSortChange: (ReviewSort) -> Unit,
    onFilterChange: (ReviewFilter) -> Unit,
    onLike: (String) -> Unit,
    onReport: (String, ReportReason) -> Unit,
    onWrite: () -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Holds the reviewId whose report sheet is open. A non-null value is the sole trigger for the
    // sheet's visibility, and it is reset to null on dismiss or after a reason is chosen.
    var reportTarget by remember { mutableStateOf<String?>(null) }
    // Ids of reviews the user has expanded. The set is immutable and replaced on each toggle, so
    // the assignment itself triggers recomposition. It uses plain remember, so it is kept across
    // recompositions but not across configuration changes.
    var expandedIds by remember { mutableStateOf(setOf<String>()) }

    // The subtitle checks hasReviews while the trailing score checks reviewCount > 0, so they are
    // decided independently. In the content, the course row uses the "__all__" sentinel for "no
    // course", and onCourseChange maps it back to null. Only the first 10 courses get chips, so a
    // selectedCourse beyond them highlights nothing.
    SocialPage(
        title = "课程评价",
        subtitle = if (summary.hasReviews) "${summary.courseName} · ${summary.reviewCount} 条评价" else "选课之前，先听听上过的人怎么说",
        onBack = onBack,
        trailingText = if (summary.reviewCount > 0) summary.overallText else null,
        trailingAction = {
            SocialGhostButton(label = "写评价", onClick = onWrite)
        },
        modifier = modifier
    ) {
        // 课程切换
        SocialFilterChips(
            values = listOf(SocialChip("__all__", "全部课程")) + courses.take(10).map { SocialChip(it, it) },
            selected = selectedCourse ?: "__all__",
            onSelected = { id -> onCourseChange(if (id == "__all__") null else id) }
        )
        Spacer(Modifier.height(8.dp))

        // 筛选按钮
        SocialFilterChips(
            values = listOf(
                SocialChip("__all__", "全部", summary.reviewCount),
                SocialChip("text", "有正文"),
                SocialChip("anonymous", "匿名"),
                SocialChip("recommend", "推荐"),
                SocialChip("folded", "含折叠")
            ),
            selected = when {
                // The filter row acts as single-select over four booleans. The shown chip is the
                // first true flag in this order, so a filter with both onlyWithText and
                // includeFolded true highlights "text". On selection, copy sets exactly the picked
                // flag true and the other three false ("__all__" clears all four), while any other
                // ReviewFilter fields carry over.
                filter.onlyWithText -> "text"
                filter.onlyAnonymous -> "anonymous"
                filter.onlyRecommended -> "recommend"
                filter.includeFolded -> "folded"
                else -> "__all__"
            },
            onSelected = { id ->
                onFilterChange(
                    filter.copy(
                        onlyWithText = id == "text",
                        onlyAnonymous = id == "anonymous",
                        onlyRecommended = id == "recommend",
                        includeFolded = id == "folded"
                    )
                )
            }
        )
        Spacer(Modifier.height(10.dp))

        // The empty texts and the "写第一条" action are handed to the gate, and onWrite doubles as its
        // composer entry. Everything in the trailing block is the list content.
        SocialStateGate(
            state = state,
            emptyTitle = "还没有课程评价",
            emptySubtitle = "成为第一个分享课堂体验的人，匿名也可以。",
            onRetry = onRetry,
            reviewComposerEntry = onWrite,
            reviewActionLabel = "写第一条"
        ) {
            // The summary card is shown only when hasReviews is true, which matches the subtitle's
            // choice above.
            if (summary.hasReviews) {
                ReviewSummaryCard(summary)
                SocialSectionSpacer()
            }

            // 排序
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This count is cards.size, the reviews left after filtering. It can differ from
                // summary.reviewCount shown on the "全部" chip, for example 3 visible out of 12.
                DsText(text = "${cards.size} 条可看", style = DsType.helper.copy(fontSize = 12.sp), maxLines = 1, modifier = Modifier.weight(1f))
                SortChips(sort = sort, onSortChange = onSortChange)
            }
            Spacer(Modifier.height(8.dp))

            // This empty state appears when the filters leave nothing to show. Its action clears
            // the same four flags as the "__all__" chip.
            if (cards.isEmpty()) {
                SocialEmptyState(
                    title = "没有符合筛选的评价",
                    subtitle = "清除正文/匿名/推荐筛选，或者换一门课。",
                    actionLabel = "清除筛选",
                    onAction = {
                        onFilterChange(filter.copy(onlyWithText = false, onlyAnonymous = false, onlyRecommended = false, includeFolded = false))
                    }
                )
            } else {
                // Each card's expanded flag is looked up by reviewId. onExpand removes the id if
                // it is present and adds it otherwise, so cards sharing an id would expand
                // together. Reporting only records the id, which opens the sheet below.
                cards.forEach { card ->
                    val expanded = card.reviewId in expandedIds
                    ReviewCardView(
                        card = card,
                        expanded = expanded,
                        onExpand = { expandedIds = if (expanded) expandedIds - card.reviewId else expandedIds + card.reviewId },
                        onLike = { onLike(card.reviewId) },
                        onReport = { reportTarget = card.reviewId }
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(6.dp))
            SocialNotice(message = "评价只代表个人体验；折叠评价不计入课程均分，但仍保留举报记录。")
        }
    }

    // The sheet sits outside SocialPage so it layers over the whole page, and it is driven only by
    // reportTarget.
    DsBottomSheet(
        visible = reportTarget != null,
        onDismiss = { reportTarget = null },
        title = "举报评价"
    ) {
        DsText(
            text = "选择原因，管理员会结合上下文处理。",
            style = DsType.helper,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        )
        // One option is shown per ReportReason entry, none of them preselected. A tap reports the
        // current target with that reason, then clears the target, which also closes the sheet.
        // The let skips the callback if the target is already null.
        ReportReason.entries.forEach { reason ->
            DsSheetOption(
                reason.label,
                false,
                onClick = {
                    reportTarget?.let { onReport(it, reason) }
                    reportTarget = null
                }
            )
        }
    }
}

/**
 * Three fixed sort options are shown in this order, and the active one is marked only by primary
 * color. Tapping the active option calls onSortChange again with the same value.
 */
@Composable
private fun SortChips(sort: ReviewSort, onSortChange: (ReviewSort) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(ReviewSort.HELPFUL, ReviewSort.NEWEST, ReviewSort.HIGHEST).forEach { item ->
            val selected = sort == item
            DsText(
                text = item.label,
                style = DsType.badge.copy(
                    color = if (selected) DsColor.primary else DsColor.textHelper,
                    fontSize = 11.sp
                ),
                modifier = Modifier.clickable { onSortChange(item) },
                maxLines = 1
            )
        }
    }
}

/**
 * Score block on the left and verdict tag on the right, then per-dimension bars and up to four
 * popular tags.
 */
@Composable
private fun ReviewSummaryCard(summary: ReviewSummary) {
    SocialCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    DsText(text = summary.overallText, style = DsType.pageTitle.copy(fontSize = 32.sp), maxLines = 1)
                    DsText(text = "/5", style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                }
                SocialStars(score = summary.overall, modifier = Modifier.padding(top = 3.dp), size = 15.dp)
                Spacer(Modifier.height(3.dp))
                DsText(
                    text = "${summary.reviewCount} 条评价 · ${summary.recommendRate}% 推荐",
                    style = DsType.helper.copy(fontSize = 11.sp),
                    maxLines = 1
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Verdict thresholds on recommendRate: 80 or more gives "值得选", 50–79 gives "看老师"
                // and below 50 gives "谨慎". For example, 65 gives "看老师".
                SocialTag(
                    label = if (summary.recommendRate >= 80) "值得选" else if (summary.recommendRate >= 50) "看老师" else "谨慎",
                    tone = SocialTone.Primary
                )
                Spacer(Modifier.height(5.dp))
                DsText(
                    text = "折叠 ${summary.foldedCount}",
                    style = DsType.badge.copy(color = DsColor.textHelper, fontSize = 10.sp),
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Bars follow ReviewDimension enum order, not map order. A dimension without an entry is
        // skipped by the containsKey check, so the 0.0 fallback is never drawn.
        ReviewDimension.entries.forEach { dim ->
            val avg = summary.dimensionAverages[dim] ?: 0.0
            if (summary.dimensionAverages.containsKey(dim)) {
                SocialScoreBar(label = dim.label, score = avg, valueText = "%.1f".format(avg))
            }
        }
        if (summary.topTags.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Each topTags element is destructured into tag and count, and only the first four
                // are shown.
                summary.topTags.take(4).forEach { (tag, count) ->
                    SocialTag(label = "$tag $count", tone = SocialTone.Neutral)
                }
            }
        }
    }
}

/**
 * Header with avatar, author badges and teacher/semester/time, then the body or a fold notice,
 * tags, a difficulty line, like/report actions and the report count.
 */
@Composable
private fun ReviewCardView(
    card: ReviewCard,
    expanded: Boolean,
    onExpand: () -> Unit,
    onLike: () -> Unit,
    onReport: () -> Unit
) {
    SocialCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SocialAvatar(label = card.authorLabel, masked = card.masked, size = 34.dp)
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    DsText(text = card.authorLabel, style = DsType.rowTitle.copy(fontSize = 13.sp), maxLines = 1)
                    if (card.masked) SocialAnonBadge(modifier = Modifier.padding(start = 5.dp))
                    if (card.verified) SocialTag(label = "已修", tone = SocialTone.Success, modifier = Modifier.padding(start = 5.dp))
                }
                DsText(
                    text = "${card.teacher} · ${card.semester} · ${card.createdAtText}",
                    style = DsType.badge.copy(color = DsColor.textHelper, fontSize = 10.sp),
                    maxLines = 1
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                DsText(text = card.overallText, style = DsType.title.copy(color = DsColor.primary, fontSize = 18.sp), maxLines = 1)
                SocialStars(score = card.overall, size = 10.dp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // 正文 / 折叠
        if (card.folded && !expanded) {
            // A folded, not-yet-expanded review shows this tappable warning box instead of its
            // body. Tapping adds the id to expandedIds, and the body then renders with the
            // expanded line limit.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(DsShapes.sm)
                    .background(DsColor.warningSoft)
                    .clickable(onClick = onExpand)
                    .padding(10.dp)
            ) {
                DsText(
                    text = "该评价被多人举报已折叠 · 点此展开",
                    style = DsType.helper.copy(color = DsColor.warningText, fontSize = 12.sp),
                    maxLines = 2
                )
            }
        } else {
            // The body is capped at 6 lines normally and at 20 once expanded. A folded card only
            // reaches this branch when it is expanded.
            DsText(
                text = card.body,
                style = DsType.body.copy(fontSize = 13.sp),
                maxLines = if (expanded) 20 else 6
            )
            // The "展开全文" link needs all three conditions: not expanded, a body longer than 120
            // characters, and an excerpt more than one character shorter than the body. For example,
            // a body of 150 with an excerpt of 80 shows the link, while an excerpt of 149 does
            // not.
            if (card.excerpt.length < card.body.length - 1 && card.body.length > 120 && !expanded) {
                Spacer(Modifier.height(4.dp))
                DsText(
                    text = "展开全文",
                    style = DsType.badge.copy(color = DsColor.primary),
                    modifier = Modifier.clickable(onClick = onExpand),
                    maxLines = 1
                )
            }
        }
        if (card.tags.isNotEmpty()) {
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Only the first four tags are shown, each with SocialTag's default tone.
                card.tags.take(4).forEach { SocialTag(label = it) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = "难度 ${card.difficultyLabel} · ${card.attendanceLabel}",
                style = DsType.badge.copy(color = DsColor.textHelper, fontSize = 10.sp),
                modifier = Modifier.weight(1f),
                maxLines = 1
            )
            // The label switches between "已赞" and "有用" depending on likedByMe, followed by the
            // like count. onLike is the same whether the user has already liked the review or not.
            SocialGhostButton(
                label = "${if (card.likedByMe) "已赞" else "有用"} ${card.likes}",
                onClick = onLike,
                tone = SocialTone.Primary
            )
            // The report button and its spacer appear only when canReport is true.
            if (card.canReport) {
                Spacer(Modifier.width(6.dp))
                SocialGhostButton(label = "举报", onClick = onReport, tone = SocialTone.Error)
            }
        }
        // The report count line appears only when at least one report exists.
        if (card.reportCount > 0) {
            Spacer(Modifier.height(4.dp))
            DsText(
                text = "${card.reportCount} 人举报",
                style = DsType.badge.copy(color = DsColor.errorText, fontSize = 10.sp),
                maxLines = 1
            )
        }
    }
}
