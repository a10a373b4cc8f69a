package com.cyrovio.schedule.compose

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.xxt.XxtActionPill
import com.cyrovio.schedule.compose.xxt.XxtCourseChaptersScreen
import com.cyrovio.schedule.compose.xxt.XxtCourseDetailScreen
import com.cyrovio.schedule.compose.xxt.XxtCourseListScreen
import com.cyrovio.schedule.compose.xxt.XxtCourseSelection
import com.cyrovio.schedule.compose.xxt.XxtDiscussionScreen
import com.cyrovio.schedule.compose.xxt.XxtExamDetailScreen
import com.cyrovio.schedule.compose.xxt.XxtExamsScreen
import com.cyrovio.schedule.compose.xxt.XxtFavoritesScreen
import com.cyrovio.schedule.compose.xxt.XxtMessageDetailScreen
import com.cyrovio.schedule.compose.xxt.XxtMessagesScreen
import com.cyrovio.schedule.compose.xxt.XxtSection
import com.cyrovio.schedule.compose.xxt.XxtSignHistoryScreen
import com.cyrovio.schedule.compose.xxt.XxtWorkDetailScreen
import com.cyrovio.schedule.compose.xxt.XxtWorksScreen
import com.cyrovio.schedule.compose.xxt.rememberXxtFeed
import com.cyrovio.schedule.core.data.xxt.XxtCourseItem
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.launch

// 学习通各路由：取数据、接回调，交给 compose/xxt 里的页面。

@Composable
private fun rememberOpenWeb(): (String) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { url: String ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            Unit
        }
    }
}

/** 详情页右上角的收藏开关；[kind] 为 work / exam / topic。 */
@Composable
private fun XxtFavoriteToggle(xxt: XxtApi, kind: String, id: String, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    var favored by remember(kind, id) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(kind, id) {
        favored = xxt.getFavorites()?.let { f ->
            when (kind) {
                "work" -> f.works.any { it.id == id }
                "exam" -> f.exams.any { it.id == id }
                else -> f.topics.any { it.id == id }
            }
        }
    }
    val on = favored ?: return
    Box(modifier) {
        XxtActionPill(label = if (on) "已收藏" else "收藏", tone = if (on) DsColor.warning else DsColor.primary, onClick = {
            scope.launch {
                val r = if (on) xxt.removeFavorite(kind, id) else xxt.addFavorite(kind, id)
                if (r.success) favored = !on
            }
        })
    }
}

@Composable
fun XxtWorksRoute(vm: AppViewModel) {
    val feed = rememberXxtFeed(vm.core.xxtApi, setOf(XxtSection.WORKS))
    GlassScreen { XxtWorksScreen(feed.state, feed.refresh, { w -> vm.openXxtWork(w.id, w.title) }) }
}

@Composable
fun XxtExamsRoute(vm: AppViewModel) {
    val feed = rememberXxtFeed(vm.core.xxtApi, setOf(XxtSection.EXAMS))
    GlassScreen { XxtExamsScreen(feed.state, feed.refresh, { e -> vm.openXxtExam(e.id, e.title) }) }
}

@Composable
fun XxtInboxRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    val feed = rememberXxtFeed(xxt, setOf(XxtSection.NOTICES))
    var open by remember { mutableStateOf<XxtNoticeItem?>(null) }
    val markRead: (String) -> Unit = { id ->
        scope.launch { if (xxt.markNoticeRead(id).success && open?.id == id) open = open?.copy(read = true) }
    }
    GlassScreen {
        val notice = open
        if (notice == null) {
            XxtMessagesScreen(feed.state, feed.refresh, markRead, { open = it })
        } else {
            BackHandler { open = null; feed.refresh() }
            XxtMessageDetailScreen(notice, onMarkRead = markRead, onOpenWeb = rememberOpenWeb())
        }
    }
}

/** 按 id 取一条详情：返回 (条目, 加载中, 错误, 重试)。 */
@Composable
private fun <T> rememberDetail(id: String?, load: suspend (String) -> Pair<T?, String?>): Triple<T?, Boolean, Pair<String?, () -> Unit>> {
    var token by remember { mutableIntStateOf(0) }
    var item by remember(id) { mutableStateOf<T?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    LaunchedEffect(id, token) {
        if (id == null) { loading = false; error = "未选择条目"; return@LaunchedEffect }
        loading = true
        val (r, e) = load(id)
        item = r ?: item
        error = e
        loading = false
    }
    return Triple(item, loading, error to { token++ })
}

@Composable
fun XxtWorkDetailRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val target = vm.xxtWorkTarget
    val (work, loading, err) = rememberDetail<XxtWorkItem>(target?.taskrefId) { id ->
        val r = xxt.getWorkDetail(id)
        r.items.firstOrNull() to (r.error ?: if (r.items.isEmpty()) "作业不存在" else null)
    }
    GlassScreen {
        Box {
            XxtWorkDetailScreen(work, loading, err.first, rememberOpenWeb(), onRetry = err.second)
            target?.let { XxtFavoriteToggle(xxt, "work", it.taskrefId, Modifier.align(Alignment.TopEnd).padding(top = 18.dp, end = 16.dp)) }
        }
    }
}

@Composable
fun XxtExamDetailRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val target = vm.xxtExamTarget
    val (exam, loading, err) = rememberDetail<XxtExamItem>(target?.taskrefId) { id ->
        val r = xxt.getExamDetail(id)
        r.items.firstOrNull() to (r.error ?: if (r.items.isEmpty()) "考试不存在" else null)
    }
    GlassScreen {
        Box {
            XxtExamDetailScreen(exam, loading, err.first, rememberOpenWeb(), onRetry = err.second)
            target?.let { XxtFavoriteToggle(xxt, "exam", it.taskrefId, Modifier.align(Alignment.TopEnd).padding(top = 18.dp, end = 16.dp)) }
        }
    }
}

@Composable
fun XxtCoursesRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    var token by remember { mutableIntStateOf(0) }
    var courses by remember { mutableStateOf<List<XxtCourseItem>>(emptyList()) }
    var works by remember { mutableStateOf<List<XxtWorkItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(token) {
        loading = true
        val r = xxt.getCourses(force = token > 0)
        courses = r.items
        error = r.error
        works = xxt.getWorks(force = token > 0).items
        loading = false
    }
    val open: (XxtCourseItem) -> Unit = { c ->
        XxtCourseSelection.select(c.courseId, c.name)
        vm.navigate("xxt-course-detail")
    }
    GlassScreen { XxtCourseListScreen(courses, works, loading, error, { token++ }, open, open) }
}

@Composable
fun XxtBrushRoute(vm: AppViewModel) {
    GlassScreen { backdrop ->
        XxtCourseChaptersScreen(vm.core.xxtApi, backdrop) { brief ->
            XxtCourseSelection.select(brief.courseId, brief.courseName)
            vm.navigate("xxt-course-detail")
        }
    }
}

@Composable
fun XxtCourseDetailRoute(vm: AppViewModel) {
    val selection = remember { XxtCourseSelection.consume() }
    GlassScreen { backdrop ->
        if (selection == null) EmptyHintCard("还没有选择课程", "在「学习通课程」或「自动刷课」里点一门课")
        else XxtCourseDetailScreen(vm.core.xxtApi, backdrop, selection.first, selection.second)
    }
}

/** 讨论、收藏、签到记录共用的“列表 + 打开一条”。 */
@Composable
private fun XxtTopicDetail(xxt: XxtApi, topic: XxtNoticeItem, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    Box {
        XxtMessageDetailScreen(topic.copy(read = true), onMarkRead = {}, onOpenWeb = rememberOpenWeb())
        XxtFavoriteToggle(xxt, "topic", topic.id, Modifier.align(Alignment.TopEnd).padding(top = 18.dp, end = 16.dp))
    }
}

@Composable
fun XxtDiscussionRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    var token by remember { mutableIntStateOf(0) }
    var topics by remember { mutableStateOf<List<XxtNoticeItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<XxtNoticeItem?>(null) }
    LaunchedEffect(token) {
        loading = true
        val r = xxt.getDiscussions()
        if (r.ok) topics = r.items
        error = r.error
        loading = false
    }
    GlassScreen {
        val topic = open
        if (topic != null) XxtTopicDetail(xxt, topic) { open = null }
        else XxtDiscussionScreen(topics, loading, error, { open = it }, { token++ }, onMarkRead = { id ->
            topics = topics.map { if (it.id == id) it.copy(read = true) else it }
            scope.launch { xxt.markDiscussionRead(id) }
        })
    }
}

@Composable
fun XxtFavoritesRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    val scope = rememberCoroutineScope()
    var token by remember { mutableIntStateOf(0) }
    var favorites by remember { mutableStateOf<XxtApi.XxtFavorites?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<XxtNoticeItem?>(null) }
    LaunchedEffect(token) {
        loading = true
        val f = xxt.getFavorites()
        if (f != null) favorites = f
        error = if (f == null) "获取收藏失败" else null
        loading = false
    }
    val remove: (String, String) -> Unit = { kind, id -> scope.launch { if (xxt.removeFavorite(kind, id).success) token++ } }
    GlassScreen {
        val topic = open
        if (topic != null) XxtTopicDetail(xxt, topic) { open = null; token++ }
        else XxtFavoritesScreen(
            works = favorites?.works.orEmpty(), exams = favorites?.exams.orEmpty(), topics = favorites?.topics.orEmpty(),
            loading = loading, error = error,
            onOpenWork = { vm.openXxtWork(it.id, it.title) }, onOpenExam = { vm.openXxtExam(it.id, it.title) }, onOpenTopic = { open = it },
            onRemoveWork = { remove("work", it.id) }, onRemoveExam = { remove("exam", it.id) }, onRemoveTopic = { remove("topic", it.id) },
            onRefresh = { token++ },
        )
    }
}

@Composable
fun XxtSignHistoryRoute(vm: AppViewModel) {
    val xxt = vm.core.xxtApi
    var token by remember { mutableIntStateOf(0) }
    var records by remember { mutableStateOf<List<XxtNoticeItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<XxtNoticeItem?>(null) }
    LaunchedEffect(token) {
        loading = true
        val r = xxt.getSignHistory()
        if (r.ok) records = r.items
        error = r.error
        loading = false
    }
    GlassScreen {
        val record = open
        if (record != null) {
            BackHandler { open = null }
            XxtMessageDetailScreen(record.copy(read = true), onMarkRead = {}, onOpenWeb = rememberOpenWeb())
        } else XxtSignHistoryScreen(records, loading, error, { open = it }, { token++ })
    }
}
