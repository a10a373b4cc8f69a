package com.cyrovio.schedule.compose.social

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.cyrovio.schedule.compose.study.StudyAddPane
import com.cyrovio.schedule.core.data.social.CourseReview
import com.cyrovio.schedule.core.data.social.CourseReviewBoard
import com.cyrovio.schedule.core.data.social.JoinRequest
import com.cyrovio.schedule.core.data.social.ReviewDimension
import com.cyrovio.schedule.core.data.social.ReviewFilter
import com.cyrovio.schedule.core.data.social.ReviewScore
import com.cyrovio.schedule.core.data.social.ReviewSort
import com.cyrovio.schedule.core.data.social.TeamFilter
import com.cyrovio.schedule.core.data.social.TeamKind
import com.cyrovio.schedule.core.data.social.TeamSort
import com.cyrovio.schedule.core.data.social.TeamUpBoard
import com.cyrovio.schedule.core.data.social.TeamUpPost
import com.cyrovio.schedule.core.data.social.TeamViewer
import java.time.LocalDateTime

/** 课程评价与组队的数据（进程内）；引擎返回的新板子的列表写回这里。 */
object SocialStore {
    var viewer by mutableStateOf(TeamViewer(userId = "me", name = "我"))
    var reviews by mutableStateOf(listOf<CourseReview>())
    var teams by mutableStateOf(listOf<TeamUpPost>())
    var requests by mutableStateOf(listOf<JoinRequest>())
}

/** 课程评价：筛选 / 排序 / 点赞 / 举报在 [CourseReviewBoard] 上；「写评价」（右上角、空页的「写第一条」也是）提交上方输入行。 */
@Composable
fun CourseReviewRoute(clock: () -> LocalDateTime, onBack: () -> Unit) {
    val s = SocialStore
    fun board() = CourseReviewBoard(s.reviews, s.viewer.userId, clock())
    StudyAddPane(listOf("课程名", "老师", "评分：内容、给分、收获各1–5（如545）", "评价正文"), "写评价", { f ->
        val stars = Regex("\\d").findAll(f[2]).map { it.value.toInt() }.toList()
        val scores = listOf(ReviewDimension.CONTENT, ReviewDimension.GRADING, ReviewDimension.GAIN)
            .zip(stars) { d, n -> ReviewScore(d, n) }
        val courseId = board().courseIdOf(f[0].trim()) ?: "course-${f[0].trim()}"
        val result = board().addReview(courseId, f[0].trim(), f[1].trim(), scores, f[3])
        if (result.ok) { s.reviews = result.board.reviews; null } else result.message
    }) { m, add ->
        var course by rememberSaveable { mutableStateOf<String?>(null) }
        var sort by rememberSaveable { mutableStateOf(ReviewSort.HELPFUL) }
        var filter by remember { mutableStateOf(ReviewFilter()) }
        val scoped = filter.copy(courseId = course?.let { board().courseIdOf(it) })
        CourseReviewScreen(
            state = if (s.reviews.isEmpty()) SocialUiState.Empty else SocialUiState.Ready,
            summary = board().summary(scoped.courseId), cards = board().cards(scoped, sort), courses = board().courses(),
            selectedCourse = course, sort = sort, filter = filter,
            onCourseChange = { course = it }, onSortChange = { sort = it }, onFilterChange = { filter = it },
            onLike = { s.reviews = board().like(it).board.reviews },
            onReport = { id, reason -> s.reviews = board().report(id, reason).board.reviews },
            onWrite = add, onBack = onBack, modifier = m,
        )
    }
}

/** 组队：发起用上方输入行，加入 / 候补 / 申请在 [TeamUpBoard] 上。 */
@Composable
fun TeamUpRoute(clock: () -> LocalDateTime, onBack: () -> Unit) {
    val s = SocialStore
    fun board() = TeamUpBoard(s.teams, s.viewer, clock(), s.requests)
    var filter by remember { mutableStateOf(TeamFilter()) }
    var sort by rememberSaveable { mutableStateOf(TeamSort.SOONEST) }
    var notice by remember { mutableStateOf<String?>(null) }
    fun apply(next: TeamUpBoard) { s.teams = next.posts; s.requests = next.requests }
    StudyAddPane(listOf("组队标题", "人数（含自己，默认4）", "几小时后出发（默认2）", "集合地点"), "发起组队", { f ->
        val kind = filter.kind ?: TeamKind.STUDY
        val result = board().create(
            kind, f[0], f[1].toIntOrNull() ?: 4, clock().plusHours(f[2].toLongOrNull() ?: 2), meetingPoint = f[3],
        )
        if (result.ok) apply(result.board)
        result.message.takeUnless { result.ok }
    }) { m, _ ->
        androidx.compose.foundation.layout.Column(m) {
            notice?.let { SocialNotice(it) }
            TeamUpScreen(
                state = if (s.teams.isEmpty()) SocialUiState.Empty else SocialUiState.Ready,
                cards = board().list(filter, sort), stats = board().stats(), filter = filter, sort = sort,
                onFilterChange = { filter = it }, onSortChange = { sort = it },
                onJoin = { id -> board().join(id).let { r -> if (r.ok) apply(r.board); notice = r.message } },
                onOpen = { id -> board().byId(id)?.let { p -> notice = "${p.title} · ${p.departText(clock())} · 集合：${p.meetingPoint.ifBlank { "待定" }} · ${p.memberNames(clock()).joinToString("、")}" } },
                onCreate = { notice = "在上方填写标题、人数与出发时间，点「发起组队」" },
                onBack = onBack, now = clock(),
            )
        }
    }
}
