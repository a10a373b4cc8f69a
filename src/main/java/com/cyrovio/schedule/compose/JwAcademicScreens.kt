/*
 * Builds the Compose screens for academic-system data: the training plan, teaching progress,
 * textbook orders, schedule changes and announcements. Each screen wraps its content in JwGate,
 * whose content lambda receives a () -> Unit that the screen calls to log in again, and in
 * GlassScreen, which supplies the Backdrop for the cards. Each screen keeps its data, loading,
 * error and timestamp values in remembered MutableState holders and starts a load from
 * LaunchedEffect. It then builds a LazyColumn whose items depend on which of those holders are
 * set. The shared loader functions take those holders as parameters, raise a loading or
 * background-refreshing flag, fetch through JwApi inside scope.launch, store the result and a
 * DailyCache entry, and clear the flags in finally. Most failures whose message contains "登录" call
 * the relogin callback instead of setting error text.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.JwCacheCodec
import com.cyrovio.schedule.core.data.JwCacheKeys
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop
import java.time.LocalDate
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Content blocks used inside lazy list items and column cards.
internal typealias LazyCtx = @Composable LazyItemScope.() -> Unit
/**
 * Same shape as LazyCtx but with a ColumnScope receiver, so a value such as courseNotesCard can be
 * passed straight to a card's content slot.
 */
internal typealias ColCtx = @Composable ColumnScope.() -> Unit

/**
 * Fixed list blocks for the training plan section; each is a lambda of type LazyCtx, so it can be
 * handed to item(content = ...) without wrapping.
 */
internal val courseSettingsTitle: LazyCtx = { AhutSectionTitle("课程设置总表") }
internal val emptyTrainingPlan: LazyCtx = { EmptyHintCard("暂无培养方案数据") }
internal val loadingTrainingPlan: LazyCtx = { LoadingCard("正在加载培养方案…") }

internal val teachingProgressTitle: LazyCtx = { AhutSectionTitle("教学进度") }
/**
 * The two-argument EmptyHintCard form takes a headline and a second explanatory line.
 */
internal val emptyTeachingProgress: LazyCtx = { EmptyHintCard("当前暂无教学进度数据", "教学进度通常由教务处统一安排，学生个人可能暂无数据") }
internal val loadingTeachingProgress: LazyCtx = { LoadingCard("正在加载教学进度…") }

/**
 * Loading and empty blocks for the textbook section, built the same way as the training plan ones.
 */
internal val loadingTextbooks: LazyCtx = { LoadingCard("正在加载教材信息…") }
internal val emptyTextbooks: LazyCtx = { EmptyHintCard("该学期暂无教材征订记录", "教务系统未返回教材数据，可能是该学期教材征订尚未开放") }

/**
 * Draws a bold heading followed by three fixed notes, each as a bullet row; the notes are a
 * literal list, so changing the text means editing the list here.
 */
internal val courseNotesCard: ColCtx = {
    AhutText("📋 调课说明", palTextPrimary, 14, FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    listOf(
        "O 表示整体调课，P 表示部分调课",
        "调课类型分为：整体调课、部分调课",
        "请关注调后的时间和地点变化",
    ).forEach { note ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            AhutText("·", palTextHelper, 12)
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the note the width left after the bullet and spacer, so a long note
            // wraps within its own column instead of under the bullet.
            AhutText(note, palTextBody, 12, modifier = Modifier.weight(1f))
        }
    }
}
internal val adjustmentDetailsTitle: LazyCtx = { AhutSectionTitle("调课/停课明细") }
/**
 * A generic loading block with a short label, separate from loadingDefault below, which uses
 * LoadingCard's default text.
 */
internal val loadingGeneric: LazyCtx = { LoadingCard("加载中…") }
internal val emptyAdjustments: LazyCtx = { EmptyHintCard("暂无调课/停课记录") }
internal val academicNoticeTitle: LazyCtx = { AhutSectionTitle("教务公告") }

internal val loadingDefault: LazyCtx = { LoadingCard() }
internal val loadingNotices: LazyCtx = { LoadingCard("加载公告中…") }
internal val emptyNotices: LazyCtx = { EmptyHintCard("暂无教务公告") }
/**
 * Shown when no announcement list has been requested yet; the second line tells the user that the
 * data needs a login.
 */
internal val noticeHint: LazyCtx = { EmptyHintCard("点击「刷新」加载教务公告", "公告来自教务系统首页，需要登录后获取") }

// 课表符号 -> 显示颜色
/** Category names and credits in the training plan. */
private val cyanDark = Color(0xFF0E7490)

/**
 * Maps each status symbol that can appear in a teaching-progress week cell to the background color
 * of its badge. Lookup is by exact string, so a cell holding extra spaces or two symbols finds no
 * entry.
 */
private val SYMBOL_COLORS: Map<String, Color> = mapOf(
    "L" to Color(0xFF3B82F6),
    "K" to Color(0xFFEF4444),
    "\u2605" to Color(0xFFF59E0B),
    "\uff1d" to Color(0xFF9CA3AF),
    "@" to Color(0xFF8B5CF6),
    "\uff5e" to Color(0xFF22C55E),
    "&" to Color(0xFFEC4899),
    "\u221a" to Color(0xFF06B6D4),
    "\u2299" to Color(0xFFF97316),
    "\u2640" to Color(0xFF6366F1),
    "\u22a5" to Color(0xFF84CC16),
    "\u25b2" to Color(0xFF14B8A6),
    "\uff27" to Color(0xFFA855F7),
    "\uff01" to Color(0xFFDC2626),
    "\uff33" to Color(0xFFEAB308),
    "\u4e60" to Color(0xFF0EA5E9),
    "\u03a4" to Color(0xFF10B981),
    "\u2606" to Color(0xFFF43F5E),
    "\u6280" to Color(0xFF8B5CF6),
    "\u25ce" to Color(0xFFD946EF),
    "\u25c6" to Color(0xFF64748B),
    "\u6587" to Color(0xFF0891B2),
    "\u25b3" to Color(0xFFEA580C),
    "\u300b" to Color(0xFF7C3AED),
    "\u0395" to Color(0xFF2563EB),
    "\u00d7" to Color(0xFFB91C1C),
    "\u00a4" to Color(0xFFCA8A04),
    "\u3012" to Color(0xFF15803D),
    "\u25c7" to Color(0xFF9333EA),
    "\u203b" to Color(0xFF4F46E5),
    "\u3013" to Color(0xFF0369A1),
    "#" to Color(0xFFBE123C),
)

/**
 * Returns the mapped color for a symbol, or a fixed fallback color when the symbol is absent, so
 * any unknown status still gets a badge.
 */
private fun symbolColor(symbol: String): Color =
    SYMBOL_COLORS[symbol] ?: Color(0xFF9CA3AF)

// ════════════════ 通用区块 ════════════════

@Composable
private fun SectionCard(backdrop: Backdrop, title: String, text: String) {
    // Titled card with a bold heading, an 8 dp gap and body text; TargetItem and DescriptionItem
    // use it for the plan's target and description.
    AhutCard(backdrop = backdrop) {
        AhutText(title, color = palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
        // Fully qualified, but this is the same Spacer as the imported one.
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        AhutText(text, color = palTextBody, fontSize = 13)
    }
}

/**
 * Stateless form of the category card: whether it is open comes from the caller through expanded,
 * and a tap only calls onToggle. CategoryItem keeps the fold state in the screen's set, so it
 * survives while the list scrolls.
 */
@Composable
private fun TrainingCategoryCard(
    backdrop: Backdrop,
    category: String,
    courses: List<JwApi.TrainingPlanCourse>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // 分类名拆成名称与括号内的附加信息
    val bracketMatch = Regex("""\(([^)]+)\)""").find(category)
    // Takes the first parenthesised group as extra info. For "通识教育 (必修 32学分)" the regex captures
    // "必修 32学分", and the next line cuts from the first "(" onward to give "通识教育". Only ASCII
    // parentheses match, so full-width brackets stay in the name.
    val periodInfo = bracketMatch?.groupValues?.get(1) ?: ""
    // If the category starts with "(", stripping leaves nothing, so ifEmpty falls back to the
    // whole string. For example, "(x)" shows as name "(x)" with periodInfo "x".
    val catName = category.replace(Regex("""\s*\(.*"""), "").trim().ifEmpty { category }

    AhutCard(backdrop = backdrop) {
        // The whole header row is the tap target, so tapping the name, the period info or the
        // count toggles the card.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AhutText(catName, color = cyanDark, fontSize = 14, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            AhutText(periodInfo, color = palTextMute, fontSize = 12)
            // Shows the course count plus the action a tap would take. For example, 5 courses
            // while folded reads "5门 · 展开".
            AhutText(
                "${courses.size}门 · ${if (expanded) "收起" else "展开"}",
                color = palTextMute, fontSize = 11,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // An expanded card with no courses draws only the header; nothing below the row tells the
        // user the list is empty.
        if (expanded && courses.isNotEmpty()) {
            // Each course is preceded by a divider, so the first course is also separated from the
            // header row.
            courses.forEach { course ->
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Color(0xFFE5E7EB))
                Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        AhutText(course.tpjxjhKcmc, color = palTextBody, fontSize = 12,
                            modifier = Modifier.weight(1f))
                        // A null credit shows as "?学分" rather than hiding the column, so the row
                        // layout stays the same.
                        AhutText("${course.xf ?: "?"}学分", color = cyanDark, fontSize = 11,
                            fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(2.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The color depends on which score fields are present. zsf makes it green
                        // whether or not there is a remark, cj alone makes it amber, and having
                        // neither makes it red, also when only a remark exists. The first two
                        // branches give the same color.
                        val scoreColor = when {
                            course.zsf != null && course.bz == null ->
                                Color(0xFF16A34A)
                            course.zsf != null -> Color(0xFF16A34A)
                            course.cj != null -> Color(0xFFD97706)
                            else -> Color(0xFFDC2626)
                        }
                        // The text follows the same precedence: zsf, then cj, then "不合格" when only
                        // bz is set, else "未评". For example, zsf "85" with bz set shows "85" in
                        // green, and the remark appears in red underneath.
                        val scoreText = when {
                            course.zsf != null -> course.zsf
                            course.cj != null -> course.cj
                            course.bz != null -> "不合格"
                            else -> "未评"
                        }
                        AhutText(if (course.cj != null || course.bz != null) scoreText else scoreText,
                            color = scoreColor, fontSize = 11, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // Joins the optional usual and final scores; with neither present the text
                        // is empty. With only pscj set, the text keeps the trailing space.
                        AhutText(
                            buildString {
                                if (course.pscj != null) append("平时:${course.pscj} ")
                                if (course.qmcj != null) append("期末:${course.qmcj}")
                            },
                            color = palTextMute, fontSize = 10, textAlign = TextAlign.End,
                        )
                    }
                    // 备注
                    if (course.bz != null) {
                        // The remark line is drawn in a translucent red below the score row
                        // whenever bz is non-null, independent of the score color chosen above.
                        AhutText(course.bz, color = Color.Red.copy(alpha = .6f), fontSize = 10)
                    }
                }
            }
        }
    }
}

/**
 * Training plan screen. The list order is cache status, title, target, description, then the
 * courses grouped by category. When no plan is held, it shows the error item if err is non-empty,
 * else a spinner. A held plan takes precedence over an error, so cached data stays visible after a
 * failed refresh.
 */
@Composable
fun TrainingPlanScreen(vm: AppViewModel) {
    val api: JwApi = vm.repo.jwApi
    val scope: CoroutineScope = rememberCoroutineScope()
    // Remembered at screen level, outside the JwGate content, so the same DailyCache instance is
    // reused while the gated content recomposes.
    val cache: DailyCache = remember { DailyCache(vm.core.prefs) }
    JwGate(api) { relogin: () -> Unit ->
        GlassScreen { backdrop: Backdrop ->
            val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
            val err: MutableState<String> = remember { mutableStateOf("") }
            val plan: MutableState<JwApi.TrainingPlanResult?> = remember { mutableStateOf(null) }
            // Holds the categories the user has folded; an empty set means all categories are
            // drawn open.
            val expanded: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) }
            // 0 means no timestamp yet, and CacheStatusLine omits the time part in that case.
            val cachedAt: MutableState<Long> = remember { mutableStateOf(0L) }
            val isStale: MutableState<Boolean> = remember { mutableStateOf(false) }
            val notice: MutableState<String> = remember { mutableStateOf("") }
            // Runs once each time this content enters composition. A successful fetch clears any
            // earlier error, marks the data fresh and stamps it with the current time.
            // Cached plan first, then a fetch only when missing (foreground) or stale (background).
            LaunchedEffect(Unit) {
                refreshTrainingPlanCache(vm, cache, plan, cachedAt, scope, isStale, loading, err, api, notice, relogin)
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item {
                    // The status values are read inside the item, so that item recomposes when the
                    // loader writes new timestamps or hints.
                    CacheStatusLine(cachedAtValue(cachedAt), isStaleValue(isStale), noticeValue(notice))
                }
                // The plan is read while the LazyColumn builds its items, so a new plan rebuilds
                // the whole item list.
                val result = planValue(plan)
                if (result != null) {
                    if (result.title.isNotEmpty()) {
                        item { TitleItem(backdrop, result) }
                    }
                    if (result.target.isNotEmpty()) {
                        item { TargetItem(backdrop, result) }
                    }
                    if (result.description.isNotEmpty()) {
                        item { DescriptionItem(backdrop, result) }
                    }
                    if (result.courses.isNotEmpty()) {
                        // Plain Material Text, not an AhutText section title, placed before the
                        // category cards.
                        item { Text("课程") }
                        // Courses without a category are grouped under "其他"
                        val grouped = result.courses.groupBy { it.category.ifEmpty { "其他" } }
                        for ((category, courses) in grouped) {
                            // One item per category; each CategoryItem reads and toggles the same
                            // expanded set.
                            item { CategoryItem(backdrop, category, courses, expanded) }
                        }
                    } else if (result.target.isEmpty() && result.description.isEmpty()) {
                        item { Text("暂无培养方案") }
                    }
                } else if (errValue(err).isNotEmpty()) {
                    item {
                        ErrorItem(scope, api, cache, relogin, err, isStale, loading, plan, cachedAt, notice)
                    }
                } else {
                    // The spinner shows whenever neither a plan nor error text is present. A retry
                    // that fails with a login message calls relogin without writing err, so the
                    // list comes back to this branch.
                    item { CircularProgressIndicator() }
                }
            }
        }
    }
}

/**
 * Plain read and write wrappers around MutableState; they add no checks and have the same effect
 * as using .value directly.
 */
private fun loadingValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoadingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errValue(state: MutableState<String>): String {
    return state.value
}

private fun planValue(state: MutableState<JwApi.TrainingPlanResult?>): JwApi.TrainingPlanResult? {
    return state.value
}

// Draws one teaching term card, with its weeks laid out in rows of six.
@Composable
private fun TeachingTermCard(backdrop: Backdrop, term: JwApi.TeachingProgressTerm) {
    AhutCard(backdrop) {
        AhutText(text = term.term, color = palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Splits the week statuses into rows of six; 20 weeks give rows of 6, 6, 6 and 2.
        val chunks = term.weeks.chunked(6)
        chunks.forEachIndexed { rowIndex, rowWeeks ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                rowWeeks.forEachIndexed { colIndex, status ->
                    val weekNum = rowIndex * 6 + colIndex + 1
                    Column(
                        modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AhutText(text = "$weekNum", color = palTextHelper, fontSize = 10)
                        // A week with an empty status shows only its number, with no badge.
                        if (status.isNotEmpty()) {
                            val symbolColor = symbolColor(status)
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(symbolColor)
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                AhutText(text = status, color = Color.White, fontSize = 11, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // Fill remaining weeks in this row
                repeat(6 - rowWeeks.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// A silent load refreshes in the background and keeps the last data on failure.
internal fun teachingProgressLoad(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    data: MutableState<JwApi.TeachingProgressResult?>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    relogin: () -> Unit,
    silent: Boolean
) {
    // The flags are set before the coroutine starts, so the UI reflects the load at once. A silent
    // load leaves any existing error text in place.
    if (silent) setBackgroundRefreshing(backgroundRefreshing, true)
    else setLoading(loading, true)
    if (!silent) setError(error, "")
    scope.launch {
        try {
            // On success, the result is shown first and then encoded into the cache under
            // "teaching_progress"; the value cache.put returns becomes the shown update time.
            val result = api.fetchTeachingProgress()
            setData(data, result)
            val now = cache.put("teaching_progress", JwCacheCodec.encodeTeachingProgress(result))
            setUpdatedAt(updatedAt, now)
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            // A silent failure only sets the hint and keeps the data shown. A foreground failure
            // goes through textbookOrdersFail, which either calls relogin or writes the message
            // into error.
            if (silent) setBackgroundHint(backgroundHint, "更新失败，显示上次数据")
            else textbookOrdersFail(relogin, error, e)
        } finally {
            // Both flags are cleared whichever one was raised, so a silent and a foreground load
            // that overlap both end with both flags off.
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}

/**
 * Card with a fixed heading and the legend text taken as is from the result.
 */
@Composable
fun LazyItemScope.teachingProgressSymbolLegendItem(backdrop: Backdrop, result: JwApi.TeachingProgressResult) {
    AhutCard(backdrop) {
        AhutText("符号说明", palTextPrimary, 14, FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        AhutText(result.symbolLegend, palTextBody, 12)
    }
}

@Composable
fun LazyItemScope.teachingProgressErrorItem(scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit, error: MutableState<String>, backgroundRefreshing: MutableState<Boolean>, loading: MutableState<Boolean>, data: MutableState<JwApi.TeachingProgressResult?>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) {
    val message = error.value
    // The retry lambda is rebuilt only when scope, api, cache or relogin changes. The state
    // holders it captures are those from the composition that built it, and the retry runs as a
    // foreground, non-silent load.
    val refresh = remember(scope, api, cache, relogin) { { teachingProgressLoad(scope, backgroundRefreshing, loading, error, api, cache, data, updatedAt, backgroundHint, relogin, false) } }
    ErrorCard("查询失败", message, refresh)
}

/**
 * Textbook orders screen: lists textbook orders for the selected term.
 */
@Composable
fun TextbookOrdersScreen(vm: AppViewModel) {
    val jwApi = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }

    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            val semesterStore = vm.repo.semesterStore
            // The initial term comes from the semester store once; later changes go through the
            // dropdown, which writes this holder.
            val selectedTerm = remember { mutableStateOf(semesterStore.selectedTerm()) }
            // Offers the six most recent terms as (term value, display label) pairs, the shape
            // that textbookOrdersPanel passes to DropdownField.
            val terms = remember {
                mutableStateOf(
                    semesterStore.listRecentTerms(6).map { it to semesterStore.formatTermLabel(it) },
                )
            }
            val loading = remember { mutableStateOf(false) }
            val errorMessage = remember { mutableStateOf("") }

            val orders = remember { mutableStateOf<List<JwApi.TextbookOrderItem>>(emptyList()) }
            val lastRefresh = remember { mutableStateOf(0L) }
            val menuExpanded = remember { mutableStateOf(false) }
            val query = remember { mutableStateOf("") }

            LaunchedEffect(Unit) {
                textbookOrdersRefresh(vm, cache, jwApi, terms, selectedTerm, orders, lastRefresh, loading, errorMessage, relogin, scope, menuExpanded, query)
            }

            LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                // The arguments bind by position: terms goes to options, selectedTerm to term,
                // menuExpanded to backgroundRefreshing, errorMessage to error, lastRefresh to
                // updatedAt and query to backgroundHint.
                textbookOrdersItems(backdrop, scope, jwApi, cache, relogin, terms, selectedTerm, loading, menuExpanded, errorMessage, orders, lastRefresh, query)
            }
        }
    }
}

/**
 * Reports a failed query: asks for a new login when the message mentions logging in,
 * otherwise shows the message.
 */
fun textbookOrdersFail(relogin: () -> Unit, errorMessage: MutableState<String>, e: Exception) {
    // Prefers an ApiException's own message; any other exception, or an ApiException with a null
    // message, becomes "查询异常：" plus e.message. For example, an IOException("timeout") gives
    // "查询异常：timeout".
    val message = (e as? ApiException)?.message ?: ("查询异常：" + e.message)
    // This is a substring check. A login-related message triggers relogin and returns without
    // writing errorMessage, so the error text keeps whatever value the caller left in it.
    if (message.contains("登录")) {
        relogin()
        return
    }
    errorMessage.value = message
}

// ── textbook orders ──

// Loads the orders for a term and caches them; a silent refresh keeps the old list and only shows a hint on failure.
internal fun fetchOrders(
    scope: kotlinx.coroutines.CoroutineScope, api: JwApi, cache: DailyCache,
    items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    relogin: () -> Unit, term: String, silent: Boolean) {
    // Same flag protocol as the other loaders: a silent load raises only backgroundRefreshing, and
    // a foreground load raises loading and clears the error.
    if (silent) backgroundRefreshing.value = true else loading.value = true
    if (!silent) error.value = ""
    scope.launch {
        try {
            val result = api.fetchTextbookOrders(term)
            items.value = result
            // The cache key is derived from the term, so each term's orders are cached separately
            // and switching terms does not overwrite another term's entry.
            updatedAt.value = cache.put(JwCacheKeys.textbooks(term), JwCacheCodec.encodeTextbookOrders(result))
            backgroundHint.value = ""
        } catch (e: Exception) {
            // A silent failure keeps the current list and sets only the hint; a foreground failure
            // reports through textbookOrdersFail.
            if (silent) backgroundHint.value = "更新失败，显示上次数据"
            else textbookOrdersFail(relogin, error, e)
        } finally {
            loading.value = false
            backgroundRefreshing.value = false
        }
    }
}

/**
 * The expression body adds the term dropdown item first; let then appends the rest. item returns
 * Unit, so the let block is only a way to sequence the remaining item calls.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.textbookOrdersItems(backdrop: Backdrop, scope: CoroutineScope, api: JwApi,
    cache: DailyCache, relogin: () -> Unit, options: MutableState<List<Pair<String, String>>>, term: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    orders: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) = item {
        textbookOrdersPanel(backdrop, scope, api, cache, relogin, options, term, loading, backgroundRefreshing, error, orders,
            updatedAt, backgroundHint)
    }.let {
        item { CacheStatusLine(updatedAt.value, backgroundRefreshing.value, backgroundHint.value) }
        // The checks run in order: loading with no orders, then error with no orders, then no
        // orders at all. Once any orders are held, the list is drawn, and loading and error text
        // are hidden.
        if (loading.value && orders.value.isEmpty()) item { LoadingCard() }
        else if (error.value.isNotEmpty() && orders.value.isEmpty()) item {
            textbookOrdersError(scope, api, cache, relogin, term, loading, backgroundRefreshing, error, orders, updatedAt,
                backgroundHint)
        }
        else if (orders.value.isEmpty()) item { EmptyCard("暂无教材信息") }
        else items(orders.value) { order ->
            JwGlassCard(backdrop) {
                JwLabeledValue("教材名称", order.textbookName, context = "教材")
                // An empty status shows as a dash, and only the exact text "已发放" is highlighted.
                val statusText = order.textbookStatus.ifEmpty { "—" }
                JwLabeledValue("教材状态", statusText, highlight = statusText == "已发放", context = "教材")
            }
        }
    }

@Composable
private fun textbookOrdersPanel(backdrop: Backdrop, scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit,
    options: MutableState<List<Pair<String, String>>>, term: MutableState<String>,
    loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>, error: MutableState<String>,
    items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>, backgroundHint: MutableState<String>) {
    // Choosing a term writes it and immediately starts a foreground fetch for that term, so the
    // list clears its error and shows the loading state.
    val onTermChange = remember(scope, api, cache, relogin) {
        { v: String ->
            term.value = v
            fetchOrders(scope, api, cache, items, updatedAt, backgroundHint, loading, backgroundRefreshing, error, relogin, v, false)
        }
    }
    // options.value supplies the (value, label) pairs, and term.value marks the current selection.
    DropdownField(backdrop, "学年学期", options.value, term.value, onTermChange, "请选择")
}

@Composable
private fun LazyItemScope.textbookOrdersError(scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit,
    term: MutableState<String>, loading: MutableState<Boolean>, backgroundRefreshing: MutableState<Boolean>,
    error: MutableState<String>, items: MutableState<List<JwApi.TextbookOrderItem>>, updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>) {
    val message = error.value
    // The retry reads term.value when tapped, not when composed, so it fetches whichever term is
    // selected at that moment.
    val onRetry = remember(scope, api, cache, relogin) {
        {
            fetchOrders(scope, api, cache, items, updatedAt, backgroundHint, loading, backgroundRefreshing, error, relogin,
                term.value, false)
        }
    }
    ErrorCard("查询失败", message, onRetry)
}

/**
 * Reads its colors from LocalJwColors, which gives the default JwColors from its declaration
 * unless a provider above supplies other values.
 */
@Composable
private fun ScheduleChangeTipsCard(backdrop: Backdrop) = AhutCard(backdrop) {
    Text("调停课 / 调代课说明", style = MaterialTheme.typography.titleSmall, color = LocalJwColors.current.onSurface)
    Text(
        "请以教务系统最新通知为准。如有调停课或调代课情况,通常会通过教务系统公告、教务处通知或教师通知发布,学生应及时查看对应安排。",
        style = MaterialTheme.typography.bodySmall,
        color = LocalJwColors.current.onSurfaceVariant,
    )
}

@Composable
fun ScheduleChangesScreen(vm: AppViewModel) {
    val api = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(api) { relogin ->
        GlassScreen { backdrop ->
            val showQuery = remember { mutableStateOf(false) }
            val errorText = remember { mutableStateOf("") }
            val items = remember { mutableStateOf(emptyList<JwApi.ScheduleChangeItem>()) }
            val updatedAt = remember { mutableStateOf(0L) }
            val loading = remember { mutableStateOf(false) }
            val query = remember { mutableStateOf("") }
            // A message mentioning login means the session expired: log in again instead of showing it
            fun fail(e: Exception) {
                val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
                if (msg.contains("登录")) relogin() else errorText.value = msg
            }
            // Shows the cached list first and then fetches unconditionally with empty dates, which
            // the query line labels as the default range. The cache is only a placeholder until
            // that fetch returns.
            LaunchedEffect(Unit) {
                // 未查询也可见缓存，避免隐藏数据
                cache.getScheduleChanges()?.let { c -> items.value = c.items; updatedAt.value = c.ts }
                // loading is raised after the cache is read. When cached items exist, the "加载中…"
                // row stays hidden, because that row requires an empty list.
                loading.value = true; errorText.value = ""
                try {
                    val r = api.fetchScheduleChanges("", "")
                    items.value = r.items; cache.putScheduleChanges(r.items)
                } catch (e: Exception) {
                    fail(e)
                }
                // loading is cleared after try/catch rather than in finally.
                loading.value = false
            }
            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                item { PageTitle("调课/补课") }
                // The query button only opens the dialog; the row's helper text describes the
                // default range and the 180-day limit enforced in JwDateRangeDialog.
                item { Row(Modifier.sectionHpad().padding(vertical = 6.dp)) { GlassButton(onClick = { showQuery.value = true }) { Text("查询", color = Color.Unspecified) }; Spacer(Modifier.width(10.dp)); Text("查询日期范围（默认两周前至四周后，最长180天）", style = MaterialTheme.typography.bodySmall) } }
                if (showQuery.value) item {
                    // The defaults are computed once while this dialog item stays composed: 14
                    // days before today and 28 days after, both as yyyy-MM-dd.
                    val defStart = remember { nDaysAgo(14) }; val defEnd = remember { nDaysLater(28) }
                    val sD = remember { mutableStateOf(defStart) }
                    val eD = remember { mutableStateOf(defEnd) }
                    // On confirm, the dialog closes, the query label becomes "start ~ end" and a
                    // foreground fetch runs for that range, replacing both the shown items and the
                    // cached list.
                    JwDateRangeDialog(sD, eD, defaultStart = defStart, defaultEnd = defEnd,
                        onDismiss = { showQuery.value = false },
                        onConfirm = { s, e ->
                            showQuery.value = false; query.value = "$s ~ $e"
                            loading.value = true; errorText.value = ""
                            scope.launch {
                                try {
                                    val r = api.fetchScheduleChanges(s, e)
                                    items.value = r.items; cache.putScheduleChanges(r.items)
                                } catch (ex: Exception) {
                                    fail(ex)
                                }
                                loading.value = false
                            }
                        })
                }; item { Spacer(Modifier.height(8.dp)) }
                // 全空=默认两周前~四周后
                item {
                    // A blank query means no range has been chosen yet, so the label names the
                    // default window instead.
                    val qShow = query.value.ifBlank { "默认两周前~四周后" }
                    Text("当前查询：$qShow", style = MaterialTheme.typography.bodySmall, modifier = Modifier.sectionHpad())
                }
                // updatedAt is set only from the cache read at screen start; later fetches on this
                // screen do not change it, so the shown time is that of the entry read when the
                // screen opened.
                if (updatedAt.value > 0) item { Text("数据缓存于 ${fmtCacheAt(updatedAt.value)}（查询时实时更新并重新缓存）", style = MaterialTheme.typography.bodySmall, modifier = Modifier.sectionHpad()) }
                when {
                    loading.value && items.value.isEmpty() -> item { Text("加载中…", modifier = Modifier.sectionHpad()) }
                    errorText.value.isNotBlank() -> item { Text(errorText.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.sectionHpad()) }
                    items.value.isEmpty() -> item { Text(if (query.value.isNotBlank()) "该日期范围内暂无用户的调课或补课" else "暂无用户的调课或补课", modifier = Modifier.sectionHpad()) }
                    else -> item { Text("上课／改课", fontWeight = FontWeight.SemiBold, modifier = Modifier.sectionHpad()) }
                }
                // Each change is numbered from its position in the list via LessonRow.
                itemsIndexed(items.value) { idx, c -> LessonRow(idx, c, backdrop) }
            }
        }
    }
}

// 教务系统扩展界面的 Compose 页面实现，包含布局、列表和对 AppViewModel 的调用。

@Composable
internal fun LazyItemScope.ScheduleChangesErrorItem(scope: CoroutineScope, api: JwApi?, cache: DailyCache, relogin: () -> Unit, error: MutableState<String>, startDate: MutableState<LocalDate?>, endDate: MutableState<LocalDate?>, loaded: MutableState<Boolean>, loading: MutableState<Boolean>, changes: MutableState<List<JwApi.ScheduleChangeItem>>) {
    // The named arguments, including forceRefresh, resolve to the private date-range overload of
    // loadScheduleChanges. With forceRefresh false, a retry uses an unexpired cache entry instead
    // of fetching.
    val message = error.value
    val retry = remember(scope, api, cache, relogin) {
        { loadScheduleChanges(scope, startDate, endDate, error, api, cache, loaded, loading, changes, relogin, forceRefresh = false) }
    }
    ErrorCard(title = "查询失败", message = message, onRetry = retry)
}

@Composable
fun JwAnnouncementsScreen(vm: AppViewModel) {
    val jwApi = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            val loading = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val items = remember { mutableStateOf<List<JwApi.JwAnnouncementItem>?>(null) }
            val selected = remember { mutableStateOf<JwApi.JwAnnouncementItem?>(null) }
            val detailText = remember { mutableStateOf("") }
            val detailLoading = remember { mutableStateOf(false) }
            // Holds the session generation captured at start; the IO coroutine compares it with
            // vm.jwGeneration before writing any results.
            val generation = remember { mutableStateOf(0L) }
            val refreshing = remember { mutableStateOf(false) }
            val detailError = remember { mutableStateOf("") }

            // Messages mentioning login send the user back to the login gate instead of showing an error.
            fun fail(e: Exception) {
                val message = (e as? ApiException)?.message ?: "查询异常：${e.message}"
                if (message.contains("登录")) {
                    relogin()
                    return
                }
                error.value = message
            }

            LaunchedEffect(Unit) {
                generation.value = vm.jwGeneration
                // The cached list, possibly null, is shown at once. A cached entry that is not
                // stale ends the effect without any network call.
                val cached = cache.getJson<List<JwApi.JwAnnouncementItem>>(DailyCache.KEY_JW_ANNOUNCEMENT)
                items.value = cached
                if (cached != null && !cache.isStale(DailyCache.KEY_JW_ANNOUNCEMENT)) {
                    return@LaunchedEffect
                }
                // Without cached data the main loading state shows; with cached data only the
                // refreshing flag is raised, so the cached list stays on screen.
                loading.value = cached == null
                refreshing.value = cached != null
                error.value = ""
                detailError.value = ""
                val gen = generation.value
                // The fetch runs on Dispatchers.IO, and gen is copied beforehand so that the
                // comparison uses the generation this request started in.
                scope.launch(Dispatchers.IO) {
                    try {
                        // If the check fails it throws IllegalArgumentException("教务未登录"). fail
                        // turns that into "查询异常：教务未登录", which contains "登录", so the user is sent
                        // to log in again.
                        require(jwApi != null) { "教务未登录" }
                        val list = jwApi.getJwAnnouncements()
                        // The cache is written before the generation check, so a list fetched
                        // under an older session is still cached even when it is not shown.
                        cache.putJson(DailyCache.KEY_JW_ANNOUNCEMENT, list)
                        if (gen == vm.jwGeneration) {
                            items.value = list
                        }
                    } catch (e: Exception) {
                        // Results of an older session are dropped.
                        if (gen == vm.jwGeneration) fail(e)
                    } finally {
                        // Flags are reset only for the current generation; if the session changed
                        // mid-request, the flags are left for the newer request to clear.
                        if (gen == vm.jwGeneration) {
                            loading.value = false
                            refreshing.value = false
                        }
                    }
                }
            }

            LazyColumn(Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                // These arguments line up one-to-one with jwAnnouncementsListItems' parameters by
                // position.
                jwAnnouncementsListItems(selected, detailText, backdrop, detailLoading, generation, refreshing, detailError, scope, jwApi, cache, relogin, loading, items, error)
            }
        }
    }
}

// Fetches the announcements and caches them. A silent load keeps the shown data on failure
// and only sets a hint instead of reporting an error.
internal fun loadAnnouncements(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    items: MutableState<List<JwApi.JwAnnouncementItem>>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    relogin: () -> Unit,
    silent: Boolean
) {
    // A silent load raises only backgroundRefreshing and keeps the current error text; a
    // foreground load raises loading and clears it.
    if (silent) setBackgroundRefreshing(backgroundRefreshing, true) else setLoading(loading, true)
    if (!silent) setError(error, "")
    scope.launch {
        try {
            val result = api.fetchJwAnnouncements()
            setItems(items, result)
            // The list is stored under "announcements", and the value cache.put returns becomes
            // the update time.
            setUpdatedAt(updatedAt, cache.put("announcements", JwCacheCodec.encodeAnnouncements(result)))
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            // A foreground failure reports through textbookOrdersFail: a login-related message
            // calls relogin, and any other message is written to error.
            if (silent) setBackgroundHint(backgroundHint, "更新失败，显示上次数据") else textbookOrdersFail(relogin, error, e)
        } finally {
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}

// Builds the lazy list content for the announcements screen: the back row,
// the selected announcement, the cache status line and the result items.
private fun LazyListScope.announcementsListContent(
    selectedItem: MutableState<JwApi.JwAnnouncementItem?>,
    isDetailLoading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    cacheTime: MutableState<Long>,
    cacheIsStale: MutableState<Boolean>,
    cacheSource: MutableState<String>,
    backdrop: Backdrop,
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    announcements: MutableState<List<JwApi.JwAnnouncementItem>?>,
    isLoading: MutableState<Boolean>,
    lastQuery: MutableState<String>,
    onBack: () -> Unit,
) {
    // ── Header row (top of content) ──────────────────────────────────────────
    item { Header() }

    // The selected announcement takes over the list: while one is set, only the back row, its
    // header card and its body or a loading placeholder are added.
    val selected = selectedItem.value
    if (selected != null) {
        item {
            // Back-to-list row for detail view
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable { selectedItem.value = null; searchQuery.value = "" }.padding(horizontal = 12.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart,
                ) { AhutText("‹ 返回列表", palAccent, 13, FontWeight.Bold) }
            }
        }
        item { AnnouncementItem(backdrop, selected) }
        if (isDetailLoading.value) {
            item { LoadingPlaceholder("加载公告详情...") }
        } else {
            // The body card renders searchQuery's value, or "暂无内容" when it is empty.
            item { AnnouncementBody(backdrop, searchQuery) }
        }
    } else {
        item { CacheStatusLine(lastUpdated = cacheTime.value, isStale = cacheIsStale.value, source = cacheSource.value) }
        // The arguments bind by position: onBack goes to onLoginExpired, isLoading to loading,
        // cacheIsStale to refreshing, lastQuery to error, announcements to items, cacheTime to
        // updatedAt and cacheSource to hint.
        item { announcementsSearchHeader(scope, api, cache, onBack, isLoading, cacheIsStale, lastQuery, announcements, cacheTime, cacheSource) }
        val listLoading = isLoading.value
        val listAnnouncements = announcements.value
        val lastQuerySnapshot = lastQuery.value

        // The first loading state applies only before any list exists; once a list is held,
        // loading does not hide it.
        if (listLoading && listAnnouncements == null) {
            item { LoadingPlaceholder("加载官网公告...") }
        } else if (lastQuerySnapshot.isNotEmpty() && listAnnouncements == null) {
            // A query is set but no list has been loaded yet
            item { announcementsSearchResults(scope, api, cache, onBack, lastQuery, cacheIsStale, isLoading, announcements, cacheTime, cacheSource) }
        } else if (listAnnouncements != null) {
            // An empty list shows a placeholder; otherwise, each announcement becomes a tappable
            // glass card.
            if (listAnnouncements.isEmpty()) { item { EmptyPlaceholder("暂无公告数据") } }
            else items(listAnnouncements) { announcement ->
                GlassCard(backdrop = backdrop, modifier = Modifier.padding(horizontal = AcademicCardHorizontalPadding).padding(bottom = AcademicCardBottomPadding).fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // With an article URL, the tap fetches the detail with
                                // forceRefresh and shows the loading placeholder meanwhile. Any
                                // Throwable yields null, and the plain list entry is shown
                                // instead. Without a URL, the entry is selected straight away.
                                if (announcement.articleUrl.isNotBlank()) {
                                    scope.launch {
                                        isDetailLoading.value = true
                                        val detailed = try { api.getJwAnnouncementDetail(announcement.articleUrl, forceRefresh = true) } catch (_: Throwable) { null }
                                        selectedItem.value = detailed ?: announcement
                                        isDetailLoading.value = false
                                    }
                                } else selectedItem.value = announcement
                            }.padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        AhutText(announcement.title, palTextPrimary, AcademicTextSizeBody, FontWeight.Medium, maxLines = 1)
                        // Publish date and visit count are joined with a fixed separator after
                        // dropping empty parts; when both are empty, the line is skipped.
                        val ds = listOf(announcement.publishDate, announcement.visitCount).filter { it.isNotEmpty() }.joinToString("\u2003")
                        if (ds.isNotEmpty()) AhutText(ds, palTextPrimary.copy(alpha = 0.56f), AcademicTextSizeCaption)
                        // The "view details" hint appears only for entries with an article URL,
                        // matching the click branch above.
                        if (announcement.articleUrl.isNotBlank()) AhutText("点击查看详情  \u203a", palAccent, AcademicTextSizeCaption)
                    }
                }
            }
        } else { item { EmptyPlaceholder("搜索公告内容") } }
    }
}

// Announcement list entry: title on one row, publish time below it when present.
@Composable
private fun LazyItemScope.AnnouncementItem(
    backdrop: Backdrop,
    item: JwApi.JwAnnouncementItem,
) {
    AhutCard(backdrop) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the full row width.
            AhutText(item.title, palTextPrimary, 15, FontWeight.Bold, Modifier.weight(1f))
        }
        if (item.publishTime.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            AhutText(item.publishTime, palTextHelper, 11)
        }
    }
}

@Composable
private fun LazyItemScope.AnnouncementBody(
    backdrop: Backdrop,
    body: MutableState<String>,
) {
    // Shows the text held in the state, or "暂无内容" when it is empty.
    AhutCard(backdrop) {
        AhutText(
            body.value.ifEmpty { "暂无内容" },
            palTextBody,
            13,
        )
    }
}

@Composable
private fun LazyItemScope.AnnouncementRefresh(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onLoginExpired: () -> Unit,
    loading: MutableState<Boolean>,
    load: (force: Boolean) -> Unit,
) {
    // The refresh button row is right-aligned; the button is disabled and relabelled "加载中…" while
    // loading is true.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // The click lambda is remembered on scope, api, cache and onLoginExpired only, so it keeps
        // the load function from the composition that built it. Every tap passes false; the
        // callers' load lambdas ignore that argument.
        AhutButton(
            if (loading.value) "加载中…" else "刷新",
            remember(scope, api, cache, onLoginExpired) {
                { load(false) }
            },
            Modifier,
            AhutButtonVariant.Secondary,
            !loading.value,
            true,
        )
    }
}

@Composable
private fun LazyItemScope.AnnouncementError(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onLoginExpired: () -> Unit,
    error: MutableState<String>,
    load: (force: Boolean) -> Unit,
) {
    // Error card whose retry calls load(false), remembered on the same keys as the refresh button.
    ErrorCard(
        title = "查询失败",
        message = error.value,
        onRetry = remember(scope, api, cache, onLoginExpired) {
            { load(false) }
        },
    )
}

// Training category card: a tappable header row and, when expanded, the course list with completion status.
@Composable private fun TrainingCategoryCard(backdrop: Backdrop, title: String, courses: List<JwApi.TrainingPlanCourse>, subtitle: String, defaultExpanded: Boolean) {
  // This card keeps its own open state, starting from defaultExpanded. A tap flips it, and the
  // state is remembered with the card rather than stored in the screen.
  var expanded by remember { mutableStateOf(defaultExpanded) }
  AhutCard(backdrop) {
    Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically) {
      AhutText(title, palTextPrimary, 14, FontWeight.Bold, Modifier.weight(1f))
      if (subtitle.isNotEmpty()) {
        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(AhutTokens.surfaceAt(0.5f)).padding(horizontal = 8.dp, vertical = 2.dp), Alignment.TopStart) {
          AhutText(subtitle, palTextHelper, 11)
        }
        Spacer(Modifier.width(6.dp))
      }
      AhutText(if (expanded) "▲" else "▼", palTextHelper, 10)
    }
    if (expanded) {
      // The note about elective credits is added only for titles that contain "选修".
      if (title.contains("选修")) {
        Spacer(Modifier.height(8.dp))
        AhutText("选修课无需全部修完，修满应修学分即可；各专业应修要求不同，以本专业培养方案为准。", palTextHelper, 11)
      }
      Spacer(Modifier.height(8.dp))
      // The column header widths of 72, 44 and 40 dp match the fixed-width boxes in each course
      // row, so headers sit above their values.
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AhutText("课程名称", palTextHelper, 11, FontWeight.Bold, Modifier.weight(1f))
        AhutText("完成情况", palTextHelper, 11, FontWeight.Bold, Modifier.width(72.dp))
        AhutText("学分", palTextHelper, 11, FontWeight.Bold, Modifier.width(44.dp))
        AhutText("学期", palTextHelper, 11, FontWeight.Bold, Modifier.width(40.dp))
      }
      Spacer(Modifier.height(4.dp))
      // Completed courses are listed first
      courses.sortedByDescending { it.completion.isNotEmpty() }.forEach { c ->
        Row(Modifier.fillMaxWidth().background(if (c.completion.isNotEmpty()) palGreen.copy(alpha = 0.08f) else Color.Transparent).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          AhutText(c.courseName, palTextPrimary, 12, maxLines = 2, modifier = Modifier.weight(1f))
          Box(Modifier.width(72.dp), Alignment.Center) {
            if (c.completion.isNotEmpty()) {
              Box(Modifier.clip(RoundedCornerShape(6.dp)).background(palGreen.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp), Alignment.TopStart) {
                AhutText(c.completion, palGreen, 11, FontWeight.Bold)
              }
            } else AhutText("待修", palTextHelper, 11)
          }
          Box(Modifier.width(44.dp), Alignment.Center) {
            AhutText(c.credit, palTextPrimary, 12)
          }
          Box(Modifier.width(40.dp), Alignment.Center) {
            AhutText(c.semester, palTextPrimary, 12)
          }
        }
      }
    }
  }
}

/**
 * One-line accessors over MutableState, used by the shared loaders and CategoryItem so that reads
 * and writes go through named calls.
 */
private fun getSelectedCategories(state: MutableState<Set<String>>): Set<String> = state.value

private fun getUpdatedAt(state: MutableState<Long>): Long = state.value

private fun setUpdatedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isBackgroundRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setBackgroundRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBackgroundHint(state: MutableState<String>): String = state.value

/**
 * 加载培养计划。
 *
 * silent 为 true 时作为后台刷新进行，失败时只显示"更新失败，显示上次数据"提示；
 * 否则显示加载状态，失败时显示错误或要求重新登录。
 * 成功后写入 DailyCache 并记录更新时间。
 */
internal fun loadTrainingPlan(
    scope: CoroutineScope,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: JwApi,
    cache: DailyCache,
    data: MutableState<JwApi.TrainingPlanResult?>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
    onReLogin: () -> Unit,
    silent: Boolean,
) {
    // Same flag protocol as the other loaders: background flag for a silent load, loading plus
    // cleared error for a foreground one.
    if (silent) {
        setBackgroundRefreshing(backgroundRefreshing, true)
    } else {
        setLoading(loading, true)
    }
    if (!silent) {
        setError(error, "")
    }

    scope.launch {
        try {
            val result = api.fetchTrainingPlan()
            setData(data, result)
            // The plan is encoded and cached under "training_plan"; the value cache.put returns
            // becomes the update time.
            setUpdatedAt(updatedAt, cache.put("training_plan", JwCacheCodec.encodeTrainingPlan(result)))
            setBackgroundHint(backgroundHint, "")
        } catch (e: Exception) {
            if (silent) {
                setBackgroundHint(backgroundHint, "更新失败，显示上次数据")
            } else {
                // A foreground failure goes through handleLoadError, which writes error text only
                // when the message is not login-related.
                handleLoadError(e, onReLogin) { setError(error, it) }
            }
        } finally {
            // Both flags are cleared in finally, so a failed or cancelled fetch does not leave the
            // screen stuck in a loading state.
            setLoading(loading, false)
            setBackgroundRefreshing(backgroundRefreshing, false)
        }
    }
}

/**
 * 统一处理加载错误：提示中含"登录"时要求重新登录，否则显示错误信息。
 */
private fun handleLoadError(e: Exception, onReLogin: () -> Unit, onError: (String) -> Unit) {
    // Example: an ApiException with message "请先登录" calls onReLogin and writes no error; a
    // NullPointerException with a null message produces "查询异常：null" and is passed to onError.
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    if (msg.contains("登录")) {
        onReLogin()
    } else {
        onError(msg)
    }
}

@Composable
private fun LazyItemScope.TitleItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    // Title card for the plan name, set larger and heavier than the section cards.
    AhutCard(backdrop = backdrop) {
        AhutText(
            result.title,
            color = palTextPrimary,
            fontSize = 17,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
private fun LazyItemScope.TargetItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    // Wraps the plan target in a SectionCard with a fixed heading.
    SectionCard(backdrop, "培养目标", result.target)
}

@Composable
private fun LazyItemScope.DescriptionItem(backdrop: Backdrop, result: JwApi.TrainingPlanResult) {
    SectionCard(backdrop, "详细说明", result.description)
}

@Composable
private fun LazyItemScope.CategoryItem(
    backdrop: Backdrop,
    category: String,
    courses: List<JwApi.TrainingPlanCourse>,
    selected: MutableState<Set<String>>,
) {
    // The set holds the categories the user has folded, so a category not in it is drawn
    // expanded: every category starts open and a tap folds it.
    val collapsed = category !in getSelectedCategories(selected)
    // remember(category) keeps one toggle lambda per category. It reads the current set when
    // tapped, so several quick taps each see the latest value. Example: {} tap A → {A} (folded),
    // tap again → {}.
    val onClick = remember(category) {
        {
            setSelectedCategories(
                selected,
                if (getSelectedCategories(selected).contains(category)) getSelectedCategories(selected) - category else getSelectedCategories(selected) + category
            )
        }
    }
    // collapsed is true when the category is not in the folded set, and it fills the card's
    // expanded parameter, so an untouched category shows open.
    TrainingCategoryCard(backdrop, category, courses, collapsed, onClick)
}

@Composable
private fun LazyItemScope.ErrorItem(
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    onReLogin: () -> Unit,
    error: MutableState<String>,
    backgroundRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<JwApi.TrainingPlanResult?>,
    updatedAt: MutableState<Long>,
    backgroundHint: MutableState<String>,
) {
    val errorMsg = error.value
    // Retry runs a foreground load, which clears err first; the plan branch then takes over if the
    // fetch succeeds.
    val onRetry = remember(scope, api, cache, onReLogin) {
        {
            loadTrainingPlan(
                scope = scope,
                backgroundRefreshing = backgroundRefreshing,
                loading = loading,
                error = error,
                api = api,
                cache = cache,
                data = data,
                updatedAt = updatedAt,
                backgroundHint = backgroundHint,
                onReLogin = onReLogin,
                silent = false
            )
        }
    }
    ErrorCard("查询失败", errorMsg, onRetry)
}

@Composable
fun TeachingProgressScreen(vm: AppViewModel) {
    val jw = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }
    JwGate(jw) { onRelogin ->
        GlassScreen { backdrop ->
        var loading by remember { mutableStateOf(false) }
        var note by remember { mutableStateOf("") }
        var result by remember { mutableStateOf<JwApi.TeachingProgressResult?>(null) }
        var cachedAt by remember { mutableStateOf(0L) }
        var fromCache by remember { mutableStateOf(false) }
        var staleNote by remember { mutableStateOf("") }

        // Login-related errors trigger a relogin; any other error is shown as the note.
        fun fail(e: Exception) {
            val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
            if (msg.contains("登录")) {
                onRelogin()
                return
            }
            note = msg
        }

        LaunchedEffect(Unit) {

            // 1)优先读缓存立即展示
            val (r, t) = cache.get(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer())
            // fromCache marks that the shown data came from the cache and has not yet been
            // replaced by a fetch.
            if (r != null) { result = r; cachedAt = t; fromCache = true }
            try {
                val fresh = jw.fetchTeachingProgress()
                cache.put(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer(), fresh)
                // The update time shown is the current clock reading taken here, not a value
                // returned by the cache.
                result = fresh; cachedAt = System.currentTimeMillis(); fromCache = false; note = ""; staleNote = ""
            } catch (e: Exception) {
                // With cached data already on screen, a failed refresh sets staleNote and
                // never calls fail, so even a login error does not force a relogin here.
                fromCache = false
                if (result != null) { note = ""; staleNote = "已显示缓存数据（刷新失败：${e.message ?: "网络异常"}）" } else fail(e)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
            item { JwScreenHeader("教学进度", null, "查看教学进度和成绩") }
            // fromCache fills CacheStatusLine's isStale parameter, so "正在后台更新…" shows from the
            // moment cached data appears until the fetch finishes either way.
            item { CacheStatusLine(cachedAt, fromCache, staleNote) }
            when {
        // 优先级：结果 > 错误提示 > 骨架。

                result != null -> result!!.let { r ->
                    if (r.terms.isEmpty()) item {
                        Box(Modifier.padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
                            Text("该学期暂无查询到教学进度结果", color = jwSub(), fontSize = 10.sp)
                        }
                    }
                    r.terms.forEach { term ->
                        item { TeachingTermCard(backdrop, term) }
                    }
                    if (r.symbolLegend.isNotEmpty()) item {
                        JwCard(backdrop) {
                            Text(r.symbolLegend, color = jwSub(), fontSize = 9.sp)
                        }
                    }
                }

                // The notice appears only while there is no result; it shows either the error text
                // or "刷新中…".
                note.isNotEmpty() -> item {
                    JwNotice(if (loading) "刷新中…" else note, onRetry = {
                        scope.launch {
                            // Clearing note in the retry makes this branch drop out on the next
                            // frame, and the skeleton shows until the retry ends.
                            loading = true; note = ""
                            try {
                                val fresh = jw.fetchTeachingProgress()
                                cache.put(DailyCache.KEY_TEACHING_PROGRESS, JwApi.TeachingProgressResult.serializer(), fresh)
                                result = fresh; cachedAt = System.currentTimeMillis(); fromCache = false; staleNote = ""
                            } catch (e: Exception) {
                                // A failed retry goes through fail: a login message calls
                                // onRelogin, and any other message becomes the note again, which
                                // brings back the notice.
                                fail(e)
                            }
                            loading = false
                        }
                    })
                }

                else -> item { JwSkeletonList() }
            }
        }
        }
    }
}

// List body of the schedule changes screen: header, cache status, refresh button,
// then the changes, an error card, a loading indicator or an empty card.
internal fun LazyListScope.scheduleChangesList(
    updatedAt: MutableState<Long>,
    backgroundRefreshing: MutableState<Boolean>,
    backgroundHint: MutableState<String>,
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    relogin: () -> Unit,
    loading: MutableState<Boolean>,
    items: MutableState<List<JwApi.ScheduleChangeItem>>,
    backdrop: Backdrop,
    error: MutableState<String>,
) {
    item {
        // A heading with one fixed pill; the pill has no click handler, and refreshing is done by
        // the button row below.
        AcademicObsidianActionPills(
                title = "刷新",
                actions = listOf(
                    AcademicObsidianAction(
                        label = "调课",
                        icon = Flame,
                    )
                )
        )
    }
    item { CacheStatusLine(updatedAt.value, backgroundRefreshing.value, backgroundHint.value) }
    item {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
        ) {
            val label = if (loading.value) "加载中…" else "刷新"
            // Resolves to the eleven-argument loadScheduleChanges via the backgroundRefreshing and
            // items names, and runs a foreground load that clears the error.
            val scheduleChangesOnClick = remember(scope, api, cache, relogin) {
                {
                    loadScheduleChanges(
                        scope = scope,
                        backgroundRefreshing = backgroundRefreshing,
                        loading = loading,
                        error = error,
                        api = api,
                        cache = cache,
                        items = items,
                        updatedAt = updatedAt,
                        backgroundHint = backgroundHint,
                        relogin = relogin,
                        silent = false,
                    )
                }
            }
            AhutButton(
                    text = label,
                    onClick = scheduleChangesOnClick,
                    style = AhutButtonVariant.Secondary,
                    enabled = !loading.value,
            )
        }
    }
    // Items take precedence: once any are held, error and loading rows are skipped and the tips
    // card leads the list.
    if (items.value.isNotEmpty()) {
        item { ScheduleChangeTipsCard(backdrop) }
        val list = items.value
        // ScheduleChangeItemContent(list, backdrop) returns a function that is called with this
        // item scope and the index, so each row draws list[i].
        items(list.size) { i -> ScheduleChangeItemContent(list, backdrop)(this, i) }
    } else if (error.value.isNotEmpty()) {
        item { ScheduleChangesRetryItem(scope, api, cache, relogin, error, backgroundRefreshing, loading, items, updatedAt,
            backgroundHint) }
    } else if (loading.value) {
        item { AhutLoadingIndicator(message = "正在加载调课数据…") }
    } else {
        item {
            EmptyCard(
                    "调课信息",
                    "暂无最新调课通知，或教务系统暂未发布信息",
            )
        }
    }
}

// A silent load keeps the shown data and only reports a failure as a background hint.
internal fun loadScheduleChanges(
        scope: CoroutineScope,
        backgroundRefreshing: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        error: MutableState<String>,
        api: JwApi,
        cache: DailyCache,
        items: MutableState<List<JwApi.ScheduleChangeItem>>,
        updatedAt: MutableState<Long>,
        backgroundHint: MutableState<String>,
        relogin: () -> Unit,
        silent: Boolean,
) {
    if (silent) backgroundRefreshing.value = true else loading.value = true
    if (!silent) error.value = ""
    scope.launch {
        try {
            // This overload fetches with no date arguments and caches the list under
            // "schedule_changes".
            val list = api.fetchScheduleChanges()
            items.value = list
            updatedAt.value = cache.put("schedule_changes", JwCacheCodec.encodeScheduleChanges(list))
            backgroundHint.value = ""
        } catch (e: Exception) {
            // A silent failure keeps the shown list and sets only the hint; a foreground failure
            // goes through textbookOrdersFail.
            if (silent) backgroundHint.value = "更新失败，显示上次数据"
            else textbookOrdersFail(relogin, error, e)
        } finally {
            loading.value = false
            backgroundRefreshing.value = false
        }
    }
}

// Small helpers that write values into the academic screens' Compose state holders.

private fun setTextbookOrderItems(
    state: MutableState<List<JwApi.TextbookOrderItem>>,
    value: List<JwApi.TextbookOrderItem>,
) {
    // Plain state setters that write the value as given; they make no check against the current
    // value.
    state.value = value
}

private fun setTextbookOrdersMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleChangesMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleChangeItems(
    state: MutableState<List<JwApi.ScheduleChangeItem>>,
    value: List<JwApi.ScheduleChangeItem>,
) {
    state.value = value
}

private fun setScheduleChangesNotice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementsMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementItems(
    state: MutableState<List<JwApi.JwAnnouncementItem>>,
    value: List<JwApi.JwAnnouncementItem>,
) {
    state.value = value
}

private fun setSelectedJwAnnouncement(
    state: MutableState<JwApi.JwAnnouncementItem?>,
    value: JwApi.JwAnnouncementItem,
) {
    state.value = value
}

private fun setJwAnnouncementsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setJwAnnouncementsNotice(state: MutableState<String>, value: String) {
    state.value = value
}

// ── Shared pieces of the academic screens ──

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
/**
 * Generic setters that infer T from the holder, so a MutableState of a nullable type accepts a
 * non-null result directly.
 */
private fun <T> setData(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setItems(state: MutableState<T>, value: T) { state.value = value }
private fun setBackgroundHint(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedCategories(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun cachedAtValue(state: MutableState<Long>): Long = state.value
private fun isStaleValue(state: MutableState<Boolean>): Boolean = state.value
private fun noticeValue(state: MutableState<String>): String = state.value

/**
 * Spacing used by the announcement glass cards; the 20 dp matches sectionHpad.
 */
private val AcademicCardHorizontalPadding = 20.dp
private val AcademicCardBottomPadding = 8.dp
/**
 * Font sizes are plain Ints handed to AhutText, matching the numeric sizes used elsewhere in this
 * file.
 */
private const val AcademicTextSizeBody = 14
private const val AcademicTextSizeCaption = 11

/** 更新时间 + 后台刷新中 / 更新失败提示；从未加载（0）时只显示提示。 */
@Composable
private fun CacheStatusLine(lastUpdated: Long, isStale: Boolean, source: String) {
    // Each part is present only when its condition holds. For example, a non-zero time, isStale
    // true and an empty source give "更新于 <time> · 正在后台更新…". With all three absent, nothing is
    // drawn.
    val parts = listOfNotNull(
        lastUpdated.takeIf { it > 0 }?.let { "更新于 ${fmtCacheAt(it)}" },
        "正在后台更新…".takeIf { isStale },
        source.takeIf { it.isNotEmpty() },
    )
    if (parts.isNotEmpty()) AhutText(parts.joinToString(" · "), palTextHelper, 11, modifier = Modifier.sectionHpad().padding(vertical = 4.dp))
}

/** yyyy-MM-dd HH:mm（本地时区）。 */
private fun fmtCacheAt(ts: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date(ts))

/**
 * LocalDate.toString gives ISO yyyy-MM-dd, the same format JwDateRangeDialog parses, so these
 * strings round-trip through the dialog.
 */
private fun nDaysAgo(n: Long): String = LocalDate.now().minusDays(n).toString()
private fun nDaysLater(n: Long): String = LocalDate.now().plusDays(n).toString()

private fun Modifier.sectionHpad(): Modifier = padding(horizontal = 20.dp)

/**
 * These are thin aliases that forward to the shared cards; they only give the same cards
 * screen-specific names.
 */
@Composable
private fun EmptyCard(title: String, hint: String? = null) = EmptyHintCard(title, hint)

@Composable
private fun EmptyPlaceholder(text: String) = EmptyHintCard(text)

@Composable
private fun LoadingPlaceholder(text: String) = LoadingCard(text)

@Composable
private fun AhutLoadingIndicator(message: String) = LoadingCard(message)

@Composable
private fun JwSkeletonList() = LoadingCard()

@Composable
private fun PageTitle(text: String) = AhutSectionTitle(text)

@Composable
private fun JwCard(backdrop: Backdrop, content: @Composable ColumnScope.() -> Unit) = AhutCard(backdrop, content = content)

@Composable
private fun JwGlassCard(backdrop: Backdrop, content: @Composable ColumnScope.() -> Unit) = AhutCard(backdrop, content = content)

/** 标签 + 值；[highlight] 时值用强调色。[context] 只作无障碍描述前缀。 */
@Composable
private fun JwLabeledValue(label: String, value: String, highlight: Boolean = false, context: String = "") {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label column is fixed at 72 dp so the values line up across rows; a highlighted
        // value is drawn bold in green.
        AhutText(label, palTextHelper, 12, modifier = Modifier.width(72.dp))
        AhutText(value, if (highlight) palGreen else palTextPrimary, 13, if (highlight) FontWeight.Bold else FontWeight.Normal, Modifier.weight(1f))
    }
}

@Composable
private fun JwScreenHeader(title: String, onBack: (() -> Unit)?, subtitle: String) {
    Column(Modifier.sectionHpad().padding(top = 16.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is drawn only when onBack is non-null.
            if (onBack != null) AhutText("‹", palAccent, 22, FontWeight.Bold, Modifier.clickable(onClick = onBack).padding(end = 8.dp))
            AhutText(title, palTextPrimary, 20, FontWeight.ExtraBold)
        }
        if (subtitle.isNotEmpty()) AhutText(subtitle, palTextHelper, 12)
    }
}

/**
 * An error card with a fixed "查询失败" title; TeachingProgressScreen uses it for both the error and
 * the retrying text.
 */
@Composable
private fun JwNotice(text: String, onRetry: () -> Unit) = ErrorCard("查询失败", text, onRetry)

private fun jwSub(): Color = palTextHelper

/** 教务页面里 Material 文字的两种颜色。 */
private class JwColors(val onSurface: Color, val onSurfaceVariant: Color)

/**
 * compositionLocalOf with a default, so reads without a provider get these two colors.
 */
private val LocalJwColors = androidx.compose.runtime.compositionLocalOf { JwColors(Color(0xFF1B263B), Color(0xFF5C677D)) }

/**
 * The schedule-changes pill uses this icon.
 */
private val Flame = com.cyrovio.schedule.compose.uikit.DsIcon.Zap

private class AcademicObsidianAction(val label: String, val icon: com.cyrovio.schedule.compose.uikit.DsIcon)

/** 标题 + 一排带图标的胶囊标签。 */
@Composable
private fun AcademicObsidianActionPills(title: String, actions: List<AcademicObsidianAction>) {
    /**
     * The title takes the remaining width, and the pills line up at the right end of the row.
     */
    Row(Modifier.sectionHpad().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        AhutText(title, palTextPrimary, 15, FontWeight.ExtraBold, Modifier.weight(1f))
        actions.forEach { a ->
            Row(Modifier.padding(start = 6.dp).clip(RoundedCornerShape(50)).background(palAccent.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                com.cyrovio.schedule.compose.uikit.DsIconImage(a.icon, 14.dp, palAccent)
                Spacer(Modifier.width(4.dp))
                AhutText(a.label, palAccent, 12, FontWeight.Bold)
            }
        }
    }
}

/** 起止日期（yyyy-MM-dd）输入框；确认时校验格式与先后，空值取默认。 */
@Composable
private fun JwDateRangeDialog(
    start: MutableState<String>, end: MutableState<String>, defaultStart: String, defaultEnd: String,
    onDismiss: () -> Unit, onConfirm: (String, String) -> Unit,
) {
    // Holds the validation message; an empty value means the last confirm passed, or that no
    // confirm has been tried yet.
    var problem by remember { mutableStateOf("") }
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(AhutTokens.surfaceAt(0.98f)).padding(16.dp)) {
            AhutText("查询日期范围", palTextPrimary, 15, FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            AhutTextField(start.value, { start.value = it }, defaultStart, label = "开始日期")
            Spacer(Modifier.height(8.dp))
            AhutTextField(end.value, { end.value = it }, defaultEnd, label = "结束日期")
            if (problem.isNotEmpty()) AhutText(problem, palDanger, 12)
            Spacer(Modifier.height(10.dp))
            AhutButton("确定", {
                // A blank field falls back to its default before parsing, and a parse error
                // becomes null rather than throwing.
                val s = runCatching { LocalDate.parse(start.value.ifBlank { defaultStart }) }.getOrNull()
                val e = runCatching { LocalDate.parse(end.value.ifBlank { defaultEnd }) }.getOrNull()
                problem = when {
                    s == null || e == null -> "日期格式应为 yyyy-MM-dd"
                    e.isBefore(s) -> "结束日期不能早于开始日期"
                    // DAYS.between counts whole days from s to e. For example, day D to D+180
                    // passes, while D to D+181 is rejected.
                    java.time.temporal.ChronoUnit.DAYS.between(s, e) > 180 -> "查询范围最长 180 天"
                    else -> ""
                }
                // The parsed dates are passed on in ISO form, so input such as a padded or
                // normalised date reaches the query as yyyy-MM-dd.
                if (problem.isEmpty()) onConfirm(s.toString(), e.toString())
            })
        }
    }
}

/** 调课明细一行（序号 + 明细卡）。 */
@Composable
private fun LessonRow(index: Int, c: JwApi.ScheduleChangeItem, backdrop: Backdrop) {
    AhutCard(backdrop) {
        // The displayed number is one-based.
        AhutText("#${index + 1}", palTextHelper, 11)
        ScheduleChangeItemDetail(c)
    }
}

/** 一条调停课的明细（课程、类型、调前调后）。 */
@Composable
internal fun ColumnScope.ScheduleChangeItemDetail(c: JwApi.ScheduleChangeItem) = ScheduleChangeContent(c)(this)

@Composable
private fun LazyItemScope.ScheduleChangesRetryItem(
    scope: CoroutineScope, api: JwApi, cache: DailyCache, relogin: () -> Unit, error: MutableState<String>,
    backgroundRefreshing: MutableState<Boolean>, loading: MutableState<Boolean>, items: MutableState<List<JwApi.ScheduleChangeItem>>,
    updatedAt: MutableState<Long>, backgroundHint: MutableState<String>,
) {
    // Retry runs a foreground load through the eleven-argument overload.
    val retry = remember(scope, api, cache, relogin) {
        { loadScheduleChanges(scope, backgroundRefreshing, loading, error, api, cache, items, updatedAt, backgroundHint, relogin, silent = false) }
    }
    ErrorCard("查询失败", error.value, retry)
}

/** 按日期范围取调停课（空为默认范围）；未强制刷新且缓存未过期时用缓存。 */
@JvmName("loadScheduleChangesInRange")
private fun loadScheduleChanges(
    scope: CoroutineScope, startDate: MutableState<LocalDate?>, endDate: MutableState<LocalDate?>, error: MutableState<String>,
    api: JwApi?, cache: DailyCache, loaded: MutableState<Boolean>, loading: MutableState<Boolean>,
    changes: MutableState<List<JwApi.ScheduleChangeItem>>, relogin: () -> Unit, forceRefresh: Boolean,
) {
    val cached = cache.getScheduleChanges()
    // An unexpired cache entry is used directly, and the function returns without touching loading
    // or error, so existing error text stays.
    if (!forceRefresh && cached != null && !DailyCache.isStaleAt(cached.ts)) {
        changes.value = cached.items; loaded.value = true; return
    }
    loading.value = true; error.value = ""
    scope.launch {
        try {
            // A null api throws IllegalArgumentException("教务未登录"). textbookOrdersFail turns that
            // into "查询异常：教务未登录", which contains "登录", so relogin is called.
            requireNotNull(api) { "教务未登录" }
            // A date that has not been set becomes "", sending an empty bound for that side of the
            // range.
            val r = api.fetchScheduleChanges(startDate.value?.toString().orEmpty(), endDate.value?.toString().orEmpty())
            changes.value = r.items
            cache.putScheduleChanges(r.items)
            loaded.value = true
        } catch (e: Exception) {
            textbookOrdersFail(relogin, error, e)
        } finally { loading.value = false }
    }
}

// Announcements

@Composable
private fun Header() = AhutSectionTitle("教务公告")

/** 重新拉取公告列表并缓存；[error] 非空表示失败。 */
private fun reloadAnnouncements(
    scope: CoroutineScope, api: JwApi, cache: DailyCache, onLoginExpired: () -> Unit, loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>, error: MutableState<String>, items: MutableState<List<JwApi.JwAnnouncementItem>?>,
    updatedAt: MutableState<Long>?, hint: MutableState<String>,
) {
    // The first load raises loading; a reload with a list already present raises only refreshing,
    // so the current list stays visible.
    loading.value = items.value == null; refreshing.value = items.value != null; error.value = ""
    scope.launch {
        try {
            val list = api.getJwAnnouncements()
            items.value = list
            // The value putJson returns is written to updatedAt only when a holder was passed;
            // callers passing null skip it.
            cache.putJson(DailyCache.KEY_JW_ANNOUNCEMENT, list).let { updatedAt?.value = it }
            hint.value = ""
        } catch (e: Exception) {
            // When a list is already held, any failure, login-related or not, only sets the hint;
            // relogin and error text happen only when no list exists.
            if (items.value != null) hint.value = "更新失败，显示上次数据" else textbookOrdersFail(onLoginExpired, error, e)
        } finally { loading.value = false; refreshing.value = false }
    }
}

@Composable
private fun LazyItemScope.announcementsSearchHeader(
    scope: CoroutineScope, api: JwApi, cache: DailyCache, onLoginExpired: () -> Unit, loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>, error: MutableState<String>, items: MutableState<List<JwApi.JwAnnouncementItem>?>,
    updatedAt: MutableState<Long>?, hint: MutableState<String>,
) = AnnouncementRefresh(scope, api, cache, onLoginExpired, loading) {
    reloadAnnouncements(scope, api, cache, onLoginExpired, loading, refreshing, error, items, updatedAt, hint)
}

@Composable
private fun LazyItemScope.announcementsSearchResults(
    scope: CoroutineScope, api: JwApi, cache: DailyCache, onLoginExpired: () -> Unit, error: MutableState<String>,
    refreshing: MutableState<Boolean>, loading: MutableState<Boolean>, items: MutableState<List<JwApi.JwAnnouncementItem>?>,
    updatedAt: MutableState<Long>?, hint: MutableState<String>,
) = AnnouncementError(scope, api, cache, onLoginExpired, error) {
    reloadAnnouncements(scope, api, cache, onLoginExpired, loading, refreshing, error, items, updatedAt, hint)
}

/** 公告列表 / 详情：点一条进入详情（正文另取），详情页可返回列表。 */
private fun LazyListScope.jwAnnouncementsListItems(
    selected: MutableState<JwApi.JwAnnouncementItem?>,
    detailText: MutableState<String>,
    backdrop: Backdrop,
    detailLoading: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") generation: MutableState<Long>,
    refreshing: MutableState<Boolean>,
    detailError: MutableState<String>,
    scope: CoroutineScope,
    api: JwApi,
    cache: DailyCache,
    relogin: () -> Unit,
    loading: MutableState<Boolean>,
    items: MutableState<List<JwApi.JwAnnouncementItem>?>,
    error: MutableState<String>,
) {
    item { Header() }
    val current = selected.value
    if (current != null) {
        item {
            AhutText("‹ 返回列表", palAccent, 13, FontWeight.Bold,
                Modifier.sectionHpad().clip(RoundedCornerShape(50)).clickable { selected.value = null; detailText.value = "" }.padding(vertical = 7.dp))
        }
        item { AnnouncementItem(backdrop, current) }
        if (detailLoading.value) item { LoadingCard("加载公告详情…") } else item { AnnouncementBody(backdrop, detailText) }
        // In detail mode, the early return skips the status line, the refresh button and the list.
        return
    }
    // A time of 0 hides the timestamp. detailError serves as the hint text, which
    // reloadAnnouncements fills on a background failure.
    item { CacheStatusLine(0L, refreshing.value, detailError.value) }
    item { announcementsSearchHeader(scope, api, cache, relogin, loading, refreshing, error, items, null, detailError) }
    val list = items.value
    when {
        // The error card shows only when no list has ever been loaded; after that, failures
        // surface as the hint above.
        error.value.isNotEmpty() && list == null -> item { announcementsSearchResults(scope, api, cache, relogin, error, refreshing, loading, items, null, detailError) }
        // With no list yet, this shows a loading card during the first load and otherwise a prompt
        // to tap refresh.
        list == null -> item { if (loading.value) LoadingCard("加载公告中…") else EmptyHintCard("点击「刷新」加载教务公告") }
        list.isEmpty() -> item { EmptyHintCard("暂无教务公告") }
        else -> items(list) { a ->
            AhutCard(backdrop, Modifier.clickable(onClick = JwAnnouncementDetailClick(a, scope, selected, detailText, detailLoading, api))) {
                JwAnnouncementRowContent(a)
            }
        }
    }
}

/** 公告卡片内容：标题、未读点、发布时间。 */
@Composable
internal fun ColumnScope.JwAnnouncementCardContent(item: JwApi.JwAnnouncementItem) = JwAnnouncementRowContent(item)

/** 点击公告：记下所选条目并取详情写入 [detail]。 */
internal fun jwAnnouncementClickAction(
    item: JwApi.JwAnnouncementItem, scope: CoroutineScope, detailItem: MutableState<JwApi.JwAnnouncementItem?>,
    detail: MutableState<JwApi.JwAnnouncementDetail?>, detailLoading: MutableState<Boolean>, jw: JwApi,
): () -> Unit = {
    detailItem.value = item
    detail.value = null
    detailLoading.value = true
    scope.launch {
        // A failed fetch still produces a detail object, with the error message as its body. The
        // detail view therefore shows the failure text rather than switching to an error state,
        // and detailLoading is cleared after both outcomes.
        detail.value = try {
            jw.fetchJwAnnouncement(item.id)
        } catch (e: Exception) {
            JwApi.JwAnnouncementDetail(item.id, item.title, item.publishTime, "加载失败：${(e as? ApiException)?.message ?: e.message}")
        }
        detailLoading.value = false
    }
}
