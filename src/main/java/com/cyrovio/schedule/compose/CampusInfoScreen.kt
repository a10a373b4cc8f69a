/*
 * Shows a tabbed screen of campus information (bus times, parcel points, dorm, phones, websites,
 * library, clinic and canteen hours), all read from the fixed campusSections list. A horizontal
 * row of chips picks one section by its key. The bus section has its own renderer, which picks a
 * timetable by weekday and season and works out the next departure from a clock that refreshes
 * every ten seconds. Every other section is drawn block by block through InfoBlockView.
 * Season-tagged time text is filtered through seasonText, and phone or link rows launch the system
 * dialer or browser through Intents.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Calendar

// 5月1日至11月11日按夏令时
private fun isSummerSeason(now: java.time.LocalDate): Boolean {
    val m = now.monthValue
    val d = now.dayOfMonth
    // All of May through October counts as summer, and November counts only up to the 11th. So Nov
    // 11 gives true, Nov 12 gives false, and Apr 30 falls to the else branch and gives false.
    return when {
        m in 6..10 -> true
        m == 5 -> true
        m == 11 && d <= 11 -> true
        else -> false
    }
}

/**
 * Lazy match from the first "(冬)" marker to the next "(夏)" marker. The summer branch collapses
 * that whole span into a single "(夏)".
 */
private val seasonSummerRegex = Regex("""\(冬\)[\s\S]*?\(夏\)""")
/**
 * Removes any remaining "h:mm-h:mm" range tagged "(冬)", together with its tag.
 */
private val seasonSummerRangeRegex = Regex("""(\d+:\d+)-(\d+:\d+)\(冬\)""")
/**
 * Mirror of the summer pair: a span from "(夏)" to the next "(冬)" collapses into "(冬)". If "(夏)"
 * only appears after "(冬)", nothing matches and the text is left as it is.
 */
private val seasonWinterRegex = Regex("""\(夏\)[\s\S]*?\(冬\)""")
/**
 * Removes any remaining range tagged "(夏)". For "14:00-17:30(冬) 14:30-18:00(夏) 周一至周五" in winter,
 * the result is "14:00-17:30(冬)  周一至周五", leaving a double space.
 */
private val seasonWinterRangeRegex = Regex("""(\d+:\d+)-(\d+:\d+)\(夏\)""")

/**
 * In winter the span replacement runs first and the range removal second, on the result of the
 * first; in summer the range removal runs first and the span replacement second.
 * Text without either marker comes back unchanged. InfoBlockView only routes rows of type "time"
 * through here.
 */
private fun seasonText(summer: Boolean, s: String): String {
    return if (summer) {
        s.replace(seasonSummerRangeRegex, "").replace(seasonSummerRegex, "(夏)")
    } else {
        s.replace(seasonWinterRegex, "(冬)").replace(seasonWinterRangeRegex, "")
    }
}

/**
 * One display line in a block. The label sits in a fixed-width column, the value fills the middle
 * and the optional rightValue is shown small at the end. A type of "time" enables season
 * filtering, "phone" and "link" make the value tappable, and anything else, including null,
 * renders as plain text. A null value renders as an empty string.
 */
data class InfoRow(
    val label: String,
    val value: String? = null,
    val rightValue: String? = null,
    val type: String? = null,
)

/**
 * A titled card. All rows are drawn first, then all notes as smaller lines. Either list may be
 * null and is then skipped.
 */
data class InfoBlock(
    val title: String,
    val rows: List<InfoRow>? = null,
    val notes: List<String>? = null,
)

/**
 * key identifies the section for chip selection and for direct lookups such as "bus". Keys should
 * stay unique, because find returns only the first match.
 */
data class InfoSection(
    val key: String,
    val title: String,
    val blocks: List<InfoBlock>,
)

/**
 * Order here is the order of the chips, and the first entry is the initially selected section. The
 * bus screen finds its blocks by exact title and its rows by exact "<season label> <上午|下午>"
 * labels, so renaming those strings silently empties the bus view. Canteen rows with an empty
 * label continue the place named above them. Bus time values must be space-separated "h:mm"
 * entries in ascending order.
 */
private val campusSections = listOf(
    InfoSection(
        key = "bus",
        title = "公交",
        blocks = listOf(
            InfoBlock(
                title = "工作日",
                rows = listOf(
                    InfoRow(label = "夏令时 上午", value = "7:10 7:40 9:10 10:00 11:10 11:50", type = "time"),
                    InfoRow(label = "夏令时 下午", value = "14:00 15:00 15:40 16:20 17:30 18:20", type = "time"),
                    InfoRow(label = "冬令时 上午", value = "7:10 7:40 9:10 10:00 11:10 11:50", type = "time"),
                    InfoRow(label = "冬令时 下午", value = "13:30 14:30 15:10 15:50 17:00 17:50", type = "time"),
                ),
            ),
            InfoBlock(
                title = "周末及节假日",
                rows = listOf(
                    InfoRow(label = "夏令时 上午", value = "7:10 7:40 9:10 10:00 11:10 11:50", type = "time"),
                    InfoRow(label = "夏令时 下午", value = "15:40 16:20 17:30 18:20", type = "time"),
                    InfoRow(label = "冬令时 上午", value = "7:10 7:40 9:10 10:00 11:10 11:50", type = "time"),
                    InfoRow(label = "冬令时 下午", value = "15:10 15:50 17:00 17:50", type = "time"),
                ),
                notes = listOf("寒暑假暂不运行"),
            ),
            InfoBlock(
                title = "停靠站点",
                notes = listOf(
                    "佳山校区车队、成教楼",
                    "西湖花园南门、国际华城北",
                    "马鞍山东站南",
                    "秀山校区人才公寓、机械楼",
                    "秀山校区六食堂东南角路口",
                    "（双向对开）",
                ),
            ),
            InfoBlock(
                title = "票价",
                rows = listOf(
                    InfoRow(label = "优惠月", value = "1元/人（4、5、10、11月）"),
                    InfoRow(label = "非优惠月", value = "2元/人（1、2、3、6、7、8、9、12月）"),
                ),
                notes = listOf("与常规线路公交支付方式相同，刷卡、扫码或现金支付"),
            ),
            InfoBlock(
                title = "注意事项",
                notes = listOf(
                    "秀山→佳山方向，上午7:40和下午14:00（夏令时）/13:30（冬令时）班次始发站延伸至秀山校区东门",
                    "佳山→秀山方向，中午11:50和下午18:20（夏令时）/17:50（冬令时）班次终点站延伸至秀山校区东门",
                ),
            ),
        ),
    ),
    InfoSection(
        key = "express",
        title = "快递站",
        blocks = listOf(
            InfoBlock(
                title = "佳山校区",
                rows = listOf(
                    InfoRow(label = "邮政", rightValue = "9:00-17:00"),
                    InfoRow(label = "菜鸟驿站", value = "中通、韵达", rightValue = "9:30-20:00"),
                    InfoRow(label = "邻里驿站", value = "京东、德邦、极兔、圆通", rightValue = "9:00-21:30"),
                    InfoRow(label = "东门顺丰", rightValue = "9:30-18:30"),
                    InfoRow(label = "东门申通", rightValue = "8:30-18:00"),
                ),
            ),
            InfoBlock(
                title = "秀山校区",
                rows = listOf(
                    InfoRow(label = "邮政", rightValue = "9:30-18:00"),
                    InfoRow(label = "六号楼中通", rightValue = "9:30-19:00"),
                    InfoRow(label = "阶教103", value = "极兔、京东", rightValue = "9:00-19:00"),
                    InfoRow(label = "H栋", value = "韵达、申通", rightValue = "9:30-18:30"),
                    InfoRow(label = "顺丰", rightValue = "8:30-19:30"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "dorm",
        title = "宿舍",
        blocks = listOf(
            InfoBlock(
                title = "基础信息",
                rows = listOf(
                    InfoRow(label = "关门时间", value = "6:00-23:00"),
                    InfoRow(label = "报修", value = "安工大微后勤"),
                ),
            ),
            InfoBlock(
                title = "浴室吹风机时间",
                rows = listOf(
                    InfoRow(label = "浴室", value = "14:00-23:30"),
                    InfoRow(label = "吹风机", value = "9:30-12:00、14:00-23:30"),
                ),
            ),
            InfoBlock(
                title = "公共浴室",
                rows = listOf(
                    InfoRow(label = "夏季", value = "18:00-23:00"),
                    InfoRow(label = "冬季", value = "18:30-22:30"),
                ),
            ),
            InfoBlock(
                title = "水电",
                rows = listOf(
                    InfoRow(label = "佳山", value = "2311436", type = "phone"),
                    InfoRow(label = "秀山", value = "2315089", type = "phone"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "phone",
        title = "校园电话",
        blocks = listOf(
            InfoBlock(
                title = "常用电话",
                rows = listOf(
                    InfoRow(label = "后勤维修", value = "0555-2311437", type = "phone"),
                    InfoRow(label = "保卫处（佳山）", value = "0555-2311110", type = "phone"),
                    InfoRow(label = "保卫处（秀山）", value = "0555-2315110", type = "phone"),
                    InfoRow(label = "教务处", value = "2315177", type = "phone"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "website",
        title = "常用网站",
        blocks = listOf(
            InfoBlock(
                title = "网站入口",
                rows = listOf(
                    InfoRow(label = "官网", value = "https://www.ahut.edu.cn", type = "link"),
                    InfoRow(label = "教务处", value = "https://jwc.ahut.edu.cn", type = "link"),
                    InfoRow(label = "教务系统", value = "http://jwxt.ahut.edu.cn", type = "link"),
                    InfoRow(label = "校园网登录", value = "http://10.255.255.154", type = "link"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "library",
        title = "图书馆",
        blocks = listOf(
            InfoBlock(
                title = "秀山校区·振华图书馆",
                rows = listOf(
                    InfoRow(label = "出入口", value = "8:00-22:00 周一至周日", type = "time"),
                    InfoRow(label = "总服务台", value = "8:00-22:00 周一至周日", type = "time"),
                    InfoRow(label = "文献借阅部", value = "8:00-11:30 14:00-17:30(冬) 14:30-18:00(夏) 周一至周五", type = "time"),
                ),
                notes = listOf("总服务台周五晚、周六晚不开放"),
            ),
            InfoBlock(
                title = "佳山校区图书馆",
                rows = listOf(
                    InfoRow(label = "出入口", value = "8:00-22:00 周一至周日", type = "time"),
                    InfoRow(label = "总服务台", value = "8:00-11:30 14:00-17:30(冬) 14:30-18:00(夏) 周一至周日", type = "time"),
                    InfoRow(label = "文献借阅部", value = "8:00-11:30 14:00-17:30(冬) 14:30-18:00(夏) 周一至周五", type = "time"),
                    InfoRow(label = "教材服务中心", value = "8:00-11:30 14:00-17:30(冬) 14:30-18:00(夏) 周一、周三", type = "time"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "hospital",
        title = "校医院",
        blocks = listOf(
            InfoBlock(
                title = "开关时间",
                rows = listOf(
                    InfoRow(label = "夏季", value = "8:00-11:30、14:30-18:00"),
                    InfoRow(label = "冬季", value = "8:00-11:30、14:00-17:30"),
                    InfoRow(label = "急诊", value = "佳山8:00-20:30，秀山24h"),
                ),
            ),
            InfoBlock(
                title = "报销医保",
                notes = listOf("医疗收费明细+处方笺（病例）+门诊收费票据"),
            ),
            InfoBlock(
                title = "医保服务咨询",
                rows = listOf(
                    InfoRow(label = "秀山", value = "0555-2315549", type = "phone"),
                    InfoRow(label = "佳山", value = "0555-2311076", type = "phone"),
                ),
            ),
        ),
    ),
    InfoSection(
        key = "canteen",
        title = "食堂开放",
        blocks = listOf(
            InfoBlock(
                title = "佳山校区",
                rows = listOf(
                    InfoRow(label = "佳雨轩食堂", value = "早餐 7:00-9:30", type = "time"),
                    InfoRow(label = "", value = "中餐 10:00-14:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:30-19:30", type = "time"),
                    InfoRow(label = "二食堂", value = "早餐 6:00-8:30", type = "time"),
                    InfoRow(label = "", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-22:00", type = "time"),
                    InfoRow(label = "三食堂", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-22:00", type = "time"),
                    InfoRow(label = "四食堂一楼", value = "早餐 6:00-9:30", type = "time"),
                    InfoRow(label = "", value = "中餐 9:30-13:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 15:30-21:00", type = "time"),
                    InfoRow(label = "四食堂二楼", value = "午餐 9:30-13:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 15:30-21:00", type = "time"),
                ),
            ),
            InfoBlock(
                title = "秀山校区",
                rows = listOf(
                    InfoRow(label = "六食堂", value = "中餐 10:00-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-21:00", type = "time"),
                    InfoRow(label = "七食堂", value = "早餐 7:00-9:30", type = "time"),
                    InfoRow(label = "", value = "午餐 10:00-14:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-21:00", type = "time"),
                    InfoRow(label = "八食堂一楼", value = "早餐 6:30-9:30", type = "time"),
                    InfoRow(label = "", value = "中餐 10:00-13:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-19:00", type = "time"),
                    InfoRow(label = "八食堂二楼", value = "供餐 9:30-21:30", type = "time"),
                    InfoRow(label = "九食堂一楼", value = "早餐 6:30-9:40", type = "time"),
                    InfoRow(label = "", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:15-19:00", type = "time"),
                    InfoRow(label = "九食堂二楼", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:15-21:30", type = "time"),
                    InfoRow(label = "东苑食堂", value = "早餐 7:00-9:30", type = "time"),
                    InfoRow(label = "", value = "中餐 10:00-14:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:30-22:00", type = "time"),
                    InfoRow(label = "西苑食堂一楼", value = "早餐 6:30-9:40", type = "time"),
                    InfoRow(label = "", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:15-19:00", type = "time"),
                    InfoRow(label = "西苑食堂二楼", value = "中餐 9:30-13:30", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:15-21:30", type = "time"),
                    InfoRow(label = "风味食堂", value = "早餐 6:30-10:00", type = "time"),
                    InfoRow(label = "", value = "中餐 9:40-13:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:40-21:00", type = "time"),
                    InfoRow(label = "研究生食堂一楼", value = "早餐 6:30-9:30", type = "time"),
                    InfoRow(label = "", value = "中餐 10:00-13:00", type = "time"),
                    InfoRow(label = "", value = "晚餐 16:00-21:00", type = "time"),
                    InfoRow(label = "研究生食堂二楼", value = "中餐 11:00-13:00", type = "time"),
                ),
            ),
        ),
    ),
)

// 以“马鞍山东站南”为界把停靠站点拆成两段
private val BusStops: Pair<List<String>, List<String>>? = run {
    // Evaluated once when the file's top-level properties initialize. It relies on campusSections
    // being declared earlier in the file; placed above it, the list would still be null here.
    val section = campusSections.find { it.key == "bus" }
    val block = section?.blocks?.find { it.title == "停靠站点" }
    val notes = block?.notes
    // indexOf gives -1 when the pivot stop is missing, and so does a missing section, block or
    // notes list through the elvis. Either way the result is null and the stops card is not drawn.
    val pivot = notes?.indexOf("马鞍山东站南") ?: -1
    if (notes != null && pivot >= 0) {
        // With the current notes the pivot sits at index 2. The first three stops become the main
        // route, and the remaining three entries (two stops and the direction note) become extra
        // lines.
        Pair(notes.take(pivot + 1), notes.drop(pivot + 1))
    } else null
}

@Composable
fun CampusInfoScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    // Remembered once, so the season is fixed while this screen stays composed and does not flip
    // at the date boundary until the screen is composed again.
    val summer = remember { isSummerSeason(java.time.LocalDate.now()) }
    val seasonLabel = if (summer) "夏令时" else "冬令时"
    // Holds a section key rather than an index, so chips and the active section are matched by
    // key.
    var selected by remember { mutableStateOf(campusSections.first().key) }
    // Kept at screen level, so the workday/weekend choice survives switching to other tabs and
    // back. Only the values "working" and "weekend" are used.
    var busDiet by remember { mutableStateOf("working") }
    // Holds the clock in milliseconds. Changing it recomposes BusSection, which recomputes the day
    // of week and the next departure.
    var nowTick by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so one loop runs for the whole time the screen is composed and is cancelled
    // with it. The clock therefore lags real time by at most ten seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10000)
            nowTick = System.currentTimeMillis()
        }
    }
    // Null only if selected held a key not in the list, which the chips never set; in that case
    // the content area stays empty.
    val activeSection = campusSections.find { it.key == selected }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                campusSections.forEach { section ->
                    ActionChip(section.title, selected = selected == section.key, onClick = { selected = section.key })
                }
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
            if (activeSection != null) {
                // The bus section ignores its own block list order and lays out a custom view. All
                // other sections render their blocks in list order.
                if (activeSection.key == "bus") {
                    BusSection(
                        backdrop, seasonLabel, busDiet, nowTick,
                        onDiet = { busDiet = it },
                        seasonText = { seasonText(summer, it) },
                    )
                } else {
                    activeSection.blocks.forEach { b ->
                        InfoBlockView(backdrop, b, { seasonText(summer, it) })
                    }
                }
            }
            }
        }
    }
}

@Composable
private fun BusSection(
    backdrop: com.kyant.backdrop.Backdrop,
    seasonLabel: String,
    busDiet: String,
    nowTick: Long,
    onDiet: (String) -> Unit,
    seasonText: (String) -> String,
) {
    // 周六、周日固定使用周末时刻表
    val cal = Calendar.getInstance().apply { timeInMillis = nowTick }
    // DAY_OF_WEEK follows the device's default time zone, because the Calendar comes from
    // getInstance().
    val dow = cal.get(Calendar.DAY_OF_WEEK)
    // On Saturday and Sunday the weekend timetable is used whatever the chips say; busDiet only
    // decides on weekdays.
    val effectiveDiet = if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) "weekend" else busDiet
    val ucSection = campusSections.find { it.key == "bus" }
    // Maps the effective choice to a block title. Any value other than "working" selects the
    // weekend/holiday block.
    val schedBlock = ucSection?.blocks?.find {
        it.title == if (effectiveDiet == "working") "工作日" else "周末及节假日"
    }
    // Looks up a row such as "冬令时 下午" and splits its value on single spaces, dropping the empty
    // pieces that repeated spaces would produce. A missing block or row gives an empty list.
    fun parseBus(label: String): List<String> =
        schedBlock?.rows?.find { it.label == "$seasonLabel $label" }
            ?.value?.split(" ")?.filter { it.isNotEmpty() } ?: emptyList()
    val morning = parseBus("上午")
    val afternoon = parseBus("下午")
    val allTimes = morning + afternoon
    // Minutes since midnight; for example 14:10 gives 850.
    val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    var nextBus: String? = null
    var leftMin = 0
    // Relies on the morning list and then the afternoon list both being ascending, so the first
    // time later than now is the earliest upcoming bus. On a summer workday at 14:10 (850), the
    // morning times all end by 710 and 14:00 (840) is not later, so the loop stops at 15:00 (900)
    // with leftMin 50.
    for (t in allTimes) {
        val parts = t.split(":")
        // A malformed part parses as 0, giving bMin 0, which is never greater than nowMin, so such
        // an entry is never chosen.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val bMin = h * 60 + m
        // The comparison is strict, so a bus leaving in the current minute no longer counts. After
        // the last departure nextBus stays null; the schedule never rolls over to the next day.
        if (bMin > nowMin) { nextBus = t; leftMin = bMin - nowMin; break }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chips reflect the stored busDiet, not effectiveDiet, and tapping them only reports
        // the new value upward through onDiet.
        ActionChip("工作日", selected = busDiet == "working", onClick = { onDiet("working") })
        ActionChip("周末", selected = busDiet == "weekend", onClick = { onDiet("weekend") })
    }
    Spacer(Modifier.height(6.dp))
    // The countdown card is drawn only when a later departure exists today.
    if (nextBus != null) {
        AhutCard(backdrop) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AhutText("下一班 $nextBus", palAccent, 14, FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                AhutText("（约${leftMin}分钟后）", palTextHelper, 12)
            }
        }
    }
    AhutCard(backdrop) {
        AhutText("上午 $seasonLabel", palTextHelper, 12, FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // nextBus is passed so the chip whose text equals it is highlighted.
        BusChips(morning, nextBus)
    }
    AhutCard(backdrop) {
        AhutText("下午 $seasonLabel", palTextHelper, 12, FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        BusChips(afternoon, nextBus)
    }
    // BusStops is a top-level value fixed at startup. The inner let destructures it into the main
    // route and the extra lines.
    if (BusStops != null) {
        AhutCard(backdrop) {
            AhutText("停靠站点", palTextPrimary, 13, FontWeight.ExtraBold)
            BusStops?.let { (mainStops, extraStops) ->
                Spacer(Modifier.height(6.dp))
                // Main stops are drawn on one line joined by arrows. Each extra entry gets its own
                // smaller line below.
                AhutText(mainStops.joinToString(" → "), palTextPrimary, 12, FontWeight.Medium)
                extraStops.forEach { stop ->
                    Spacer(Modifier.height(6.dp))
                    AhutText(stop, palTextHelper, 11)
                }
            }
        }
    }
    // Fare and notice blocks reuse the generic block renderer and are found by exact title. A
    // block that is missing is simply skipped.
    ucSection?.blocks?.find { it.title == "票价" }?.let { InfoBlockView(backdrop, it, seasonText) }
    ucSection?.blocks?.find { it.title == "注意事项" }?.let { InfoBlockView(backdrop, it, seasonText) }
}

@Composable
private fun BusChips(times: List<String>, nextBus: String?) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Matching is by string equality, so any chip whose text equals nextBus is drawn in the
        // accent colour with white text. All other chips get a faint tint.
        times.forEach { t ->
            val isNext = t == nextBus
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isNext) palAccent else palTextHelper.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                AhutText(t, if (isNext) Color.White else palTextPrimary, 12, FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun InfoBlockView(
    backdrop: com.kyant.backdrop.Backdrop,
    block: InfoBlock,
    seasonText: (String) -> String,
) {
    val ctx = LocalContext.current
    AhutCard(backdrop) {
        AhutText(block.title, palTextPrimary, 13, FontWeight.ExtraBold)
        // For each row, a time value is season-filtered, while phone and link values are shown as
        // they are.
        block.rows.orEmpty().forEach { row ->
            val value = if (row.type == "time") seasonText(row.value.orEmpty()) else row.value.orEmpty()
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A fixed 96dp label column keeps the values aligned across rows. Empty labels
                // still take up the width, so continuation rows line up under the named row above.
                AhutText(row.label, palTextHelper, 12, modifier = Modifier.width(96.dp))
                // The value gets weight 1f in every branch, so it takes the space between the
                // label and the optional rightValue.
                when (row.type) {
                    "phone" -> {
                        AhutText(
                            "$value  ☎", palAccent, 12, FontWeight.Medium,
                            modifier = Modifier.weight(1f).clickable { openCampusTel(ctx, row.value.orEmpty()) },
                        )
                    }
                    "link" -> {
                        AhutText(
                            "$value  ↗", palAccent, 12, FontWeight.Medium,
                            modifier = Modifier.weight(1f).clickable { openCampusUrl(ctx, row.value.orEmpty()) },
                        )
                    }
                    else -> AhutText(value, palTextPrimary, 12, FontWeight.Medium, modifier = Modifier.weight(1f))
                }
                // rightValue appears only when it is non-null. In the current data only parcel
                // rows set it.
                if (row.rightValue != null) {
                    AhutText(row.rightValue, palTextHelper, 11)
                }
            }
        }
        // Notes follow all rows inside the same card.
        block.notes.orEmpty().forEach { note ->
            Spacer(Modifier.height(6.dp))
            AhutText(note, palTextHelper, 11)
        }
    }
}

private fun openCampusUrl(ctx: Context, url: String) {
    // An empty URL returns before any Intent is built.
    if (url.isEmpty()) return
    // runCatching drops any exception from startActivity, for example when no app can handle the
    // URI, so a failed tap does nothing. FLAG_ACTIVITY_NEW_TASK is required when the context is
    // not an Activity.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

private fun openCampusTel(ctx: Context, number: String) {
    // An empty number returns before any Intent is built.
    if (number.isEmpty()) return
    runCatching {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is needed. Failures are dropped the same way as in openCampusUrl.
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
