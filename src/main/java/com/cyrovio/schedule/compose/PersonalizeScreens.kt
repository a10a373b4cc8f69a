/*
 * Personalization screens. WidgetGuideScreen lists the home-screen widgets with block previews.
 * Its settings write straight into vm.core.prefs and then call AwWidgets.refreshAll, so placed
 * widgets redraw right away. Most editable values are local Compose state, seeded from prefs once
 * when first composed and written back on a toggle, save or slider release. The dock and theme
 * pages only show a notice and send the user back to the settings tab. GlassSliderRow separates
 * live slider feedback from the single commit on release.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.nav.AhutOverlayTopBar
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.nav.RouteCatalog
import com.cyrovio.schedule.compose.widget.AwWidgets
import com.cyrovio.schedule.compose.widget.WidgetConfigRoute
import com.cyrovio.schedule.compose.widget.WidgetContentStatusCard
import com.cyrovio.schedule.compose.widget.loadSnapshot
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.text.toIntOrNull

/**
 * Turns each entry of dockTabCatalogShown into a key-to-label pair, keeping the catalog's order.
 */
private val DockTabOptions: List<Pair<String, String>> = dockTabCatalogShown.map { it.key to it.label }

/**
 * 桌面小组件说明页：列出各款小组件及色块预览，并提供刷新、内容开关、
 * 轮播间隔等设置。
 */
@Composable
fun WidgetGuideScreen(vm: AppViewModel) {
  // The third argument is the number of course bars WidgetPreview draws for that widget; the list
  // size also feeds the section title.
  val widgets = listOf(
    WidgetInfo("今日课表 · 大", "显示今天全部课程，含节次时间与地点，适合 4×2 尺寸。", 2),
    WidgetInfo("今日课表 · 方形", "2×2 紧凑方格，只显示最近课程，适合小尺寸摆放。", 1),
    WidgetInfo("今明两天", "并排显示今天与明天的课程，一眼看清两天安排。", 2),
    WidgetInfo("周课表", "整周课程网格总览，适合大尺寸（4×3）。", 3),
    WidgetInfo("今日助手", "显示当前 / 下一节课与倒计时提示，无需打开 App。", 2),
  )
  var configOpen by remember { mutableStateOf(false) }
  // While configOpen is true, the whole screen is replaced by the config route and nothing below
  // is composed; the route's close callback sets the flag back to false.
  if (configOpen) return WidgetConfigRoute(vm) { configOpen = false }
  Column(Modifier.fillMaxSize()) {
    AhutOverlayTopBar(title = RouteCatalog.titleOf(AppRoute.WidgetGuide), onBack = { vm.back() })
    GlassScreen { backdrop ->
      Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        AhutSectionTitle("桌面小组件（共 ${widgets.size} 款）")
        AhutText(
          "小部件直接读取本机课表，无需联网；到点会自动刷新，让桌面常显当前课程。",
          color = palTextHelper,
          fontSize = 12,
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        )
        widgets.forEach { w ->
          AhutCard(backdrop) {
            AhutText(w.title, color = palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            AhutText(w.usage, color = palTextHelper, fontSize = 12)
            Spacer(Modifier.height(10.dp))
            WidgetPreview(w.rows)
          }
        }
        AhutCard(backdrop) { AhutButton("自定义显示的课程与样式", { configOpen = true }, fullWidth = true) }

        AhutSectionTitle("刷新与内容")
        AhutCard(backdrop) {
          val ctx = LocalContext.current
          val prefs = vm.core.prefs
          // These states are seeded from prefs only on first composition, so a pref changed
          // elsewhere while this screen is shown does not update the controls.
          var refreshOn by remember { mutableStateOf(prefs.widgetRefreshEnabled) }
          var refreshMin by remember { mutableStateOf(prefs.widgetRefreshMinutes.toString()) }
          var showTeacher by remember { mutableStateOf(prefs.widgetShowTeacher) }
          var showLocation by remember { mutableStateOf(prefs.widgetShowLocation) }
          AhutText("刷新：除课程上下课边界自动刷新外，可再按固定间隔兜底刷新。", color = palTextHelper, fontSize = 11)
          Spacer(Modifier.height(8.dp))
          // 下次自动刷新时刻 + 精确闹钟权限状态
          val nextAt = vm.core.prefs.widgetNextRefreshAt
          val canExact = AwWidgets.canScheduleExactAlarms(ctx)
          // Converts the epoch millis to the device's time zone and keeps only hour and minute, so
          // a stored time of 14:05 local shows as "14:05".
          val nextStr = if (nextAt > 0L) {
            java.time.Instant.ofEpochMilli(nextAt).atZone(java.time.ZoneId.systemDefault())
              .let { String.format("%02d:%02d", it.hour, it.minute) }
          } else {
            "尚未排上（放一个组件后会自动排）"
          }
          AhutText("下次自动刷新：$nextStr", color = if (nextAt > 0L) palTextHelper else palAccent, fontSize = 11)
          Spacer(Modifier.height(4.dp))
          AhutText("精确闹钟权限：" + if (canExact) "已允许（到点准时刷新）" else "未允许（刷新可能被系统推迟几分钟）",
            color = if (canExact) palTextHelper else palAccent, fontSize = 11)
          if (!canExact) {
            Spacer(Modifier.height(6.dp))
            // Remembered per context so the button gets the same lambda instance across
            // recompositions.
            val openExact = remember(ctx) { { AwWidgets.openExactAlarmSettings(ctx) } }
            AhutButton("去系统设置里允许精确闹钟", openExact, variant = AhutButtonVariant.Primary, fullWidth = true)
            Spacer(Modifier.height(4.dp))
            AhutText(
              "若组件长时间不更新，请再确认没有对本应用开启「强制停止」或电池优化限制；" +
                "这两项由系统控制，App 无法自行解除。",
              color = palTextHelper, fontSize = 11,
            )
          }
          androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Flips the local state, persists it, then refreshes every widget so the change shows
            // without waiting for the next scheduled update.
            ActionChip(text = if (refreshOn) "间隔刷新：开" else "间隔刷新：关", selected = refreshOn, onClick = {
              refreshOn = !refreshOn; vm.core.prefs.widgetRefreshEnabled = refreshOn; AwWidgets.refreshAll(ctx)
            })
          }
          Spacer(Modifier.height(8.dp))
          AhutTextField(value = refreshMin, onValueChange = { refreshMin = it }, placeholder = "15 - 360", label = "间隔分钟（15-360）", keyboardType = KeyboardType.Number)
          Spacer(Modifier.height(8.dp))
          // The lambda reads refreshMin through its state delegate, so it sees the current text at
          // click time even though it is remembered only by vm and ctx.
          val saveRefresh = remember(vm, ctx) {
            {
              // Text that is not an integer, e.g. "" or "abc", is ignored silently and nothing is
              // saved or refreshed.
              refreshMin.toIntOrNull()?.let {
                vm.core.prefs.widgetRefreshMinutes = it
                // Reads the pref back after writing, so the field shows the stored value rather
                // than the raw typed text.
                refreshMin = vm.core.prefs.widgetRefreshMinutes.toString()
                AwWidgets.refreshAll(ctx)
              }
              // Explicit Unit makes the lambda's type () -> Unit whether or not the let branch
              // ran.
              Unit
            }
          }
          AhutButton("保存间隔", saveRefresh, variant = AhutButtonVariant.Primary, fullWidth = true)
          Spacer(Modifier.height(12.dp))
          AhutText("内容开关（关闭后组件不再显示该项）。", color = palTextHelper, fontSize = 11)
          Spacer(Modifier.height(8.dp))
          androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ActionChip(text = if (showLocation) "显示地点" else "隐藏地点", selected = showLocation, onClick = {
              showLocation = !showLocation; vm.core.prefs.widgetShowLocation = showLocation; AwWidgets.refreshAll(ctx)
            })
            ActionChip(text = if (showTeacher) "显示教师" else "隐藏教师", selected = showTeacher, onClick = {
              showTeacher = !showTeacher; vm.core.prefs.widgetShowTeacher = showTeacher; AwWidgets.refreshAll(ctx)
            })
          }
          Spacer(Modifier.height(12.dp))
          AhutText("背景不透明度：越低越通透，默认 90%（与现有观感一致）。", color = palTextHelper, fontSize = 11)
          Spacer(Modifier.height(4.dp))
          // alpha only mirrors the slider while it is dragged; the pref is written and widgets are
          // refreshed only from onCommit, when the drag ends.
          var alpha by remember { mutableFloatStateOf(vm.core.prefs.widgetOpacity) }
          GlassSliderRow(
            label = "小组件背景不透明度", value = alpha,
            range = 0f..1f,
            onPreview = { alpha = it },
            onCommit = { vm.core.prefs.widgetOpacity = it; AwWidgets.refreshAll(ctx) },
          )
        }

        AhutSectionTitle("课程轮播")
        AhutCard(backdrop) {
          val ctx = LocalContext.current
          AhutText("当天的课比组件能显示的行数多时，组件会先去掉已经上完的课，再让剩下的课按下面的间隔轮播显示 —— 排在后面的课也能看到。", color = palTextHelper, fontSize = 11)
          Spacer(Modifier.height(8.dp))
          // Same save pattern as the refresh interval: seeded once, parsed with toIntOrNull,
          // written, then read back.
          var sec by remember { mutableStateOf(vm.core.prefs.widgetRotateSeconds.toString()) }
          AhutTextField(value = sec, onValueChange = { sec = it }, placeholder = "60 - 1800", label = "轮播间隔秒（60-1800）", keyboardType = KeyboardType.Number)
          Spacer(Modifier.height(8.dp))
          val saveRotate = remember(vm, ctx) {
            {
              sec.toIntOrNull()?.let {
                vm.core.prefs.widgetRotateSeconds = it
                sec = vm.core.prefs.widgetRotateSeconds.toString()
                AwWidgets.refreshAll(ctx)
              }
              Unit
            }
          }
          AhutButton("保存间隔", saveRotate, variant = AhutButtonVariant.Primary, fullWidth = true)
          Spacer(Modifier.height(8.dp))
          // Reads prefs directly on each recomposition; saving changes sec, which recomposes this
          // card and updates the text. The minutes figure uses integer division, so 300 gives 5
          // and 90 gives 1.
          AhutText("当前间隔 ${vm.core.prefs.widgetRotateSeconds} 秒（约 ${vm.core.prefs.widgetRotateSeconds / 60} 分钟），默认 300 秒 = 5 分钟。", color = palTextHelper, fontSize = 11)
        }

        AhutSectionTitle("小组件现在显示什么")
        val ctx = LocalContext.current
        val dataRev = vm.dataRevision
        // The snapshot is reloaded only when dataRevision changes, not on every recomposition of
        // this screen.
        val snapshot = remember(dataRev) { loadSnapshot(ctx, vm.core) }
        WidgetContentStatusCard(snapshot)

        Spacer(Modifier.height(12.dp))
        AhutSectionTitle("添加步骤")
        AhutCard(backdrop) {
          listOf(
            "长按桌面空白处 → 选「小组件」",
            "选「AHUT 课表」并拖出",
            "放入长按编辑界面，并在 App 内留意课程编排更新",
          ).forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
              Box(
                modifier = Modifier
                  .size(22.dp)
                  .background(AhutTokens.surfaceAt(0.72f), CircleShape),
                contentAlignment = Alignment.Center,
              ) {
                // forEachIndexed is zero-based, so the step badges read 1, 2, 3.
                AhutText("${index + 1}", color = palTextPrimary, fontSize = 12)
              }
              Spacer(Modifier.width(12.dp))
              AhutText(step, color = palTextPrimary, fontSize = 13)
            }
          }
        }

      }
    }
  }
}

/**
 * Draws a fake widget: two header bars, then one full-width colored bar per row. Colors cycle
 * through coursePalette by index modulo its size, so with a two-color palette three rows use
 * colors 0, 1, 0.
 */
@Composable
private fun WidgetPreview(rows: Int) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(AhutTokens.surfaceAt(0.72f))
      .padding(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.width(64.dp).height(10.dp).clip(RoundedCornerShape(50)).background(palAccent.copy(alpha = 0.55f)))
      Spacer(Modifier.width(6.dp))
      Box(Modifier.width(36.dp).height(8.dp).clip(RoundedCornerShape(50)).background(palTextHelper.copy(alpha = 0.35f)))
    }
    Spacer(Modifier.height(8.dp))
    repeat(rows) { i ->
      val color = coursePalette[i % coursePalette.size]
      Box(
        Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.45f)),
      )
      // Spacing goes only between bars, so no gap is left after the last one.
      if (i < rows - 1) Spacer(Modifier.height(6.dp))
    }
  }
}

/**
 * 底栏子页：显示项与玻璃参数已合并到「设置 → 底栏」，这里只做引导跳转。
 */
@Composable
fun DockSettingsScreen(vm: AppViewModel) {
  GlassScreen { backdrop ->
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      AhutCard(backdrop) {
        AhutText(
          "底栏的显示项与玻璃参数已合并到「设置 → 底栏」，在那里直接开关与调节。",
          color = palTextPrimary, fontSize = 13,
        )
        Spacer(Modifier.height(12.dp))
        // Leaves this subpage first, then switches to the settings tab, where the dock options now
        // live.
        val toSettings = remember(vm) { { vm.back(); vm.selectTab("settings") } }
        AhutButton("前往设置", toSettings, variant = AhutButtonVariant.Primary, fullWidth = true)
      }
    }
  }
}

/**
 * 主题模式 / 应用风格子页：显示当前设置，并引导跳转到「设置 → 外观」。
 */
@Composable
fun ThemeSettingsScreen(vm: AppViewModel) {
  val prefs = vm.core.prefs
  GlassScreen { backdrop ->
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      AhutCard(backdrop) {
        AhutText(
          "主题模式与应用风格已合并到「设置 → 外观」，在那里直接切换。",
          color = palTextPrimary, fontSize = 13,
        )
        Spacer(Modifier.height(8.dp))
        // Any value other than "light" or "dark" is shown as following the system.
        val modeText = when (prefs.themeMode) { "light" -> "浅色"; "dark" -> "深色"; else -> "跟随系统" }
        AhutText("当前主题模式：$modeText · 应用风格：" + if (prefs.appStyle == "plain") "纯色扁平" else "液态玻璃",
          color = palTextHelper, fontSize = 12)
        Spacer(Modifier.height(12.dp))
        val toSettings = remember(vm) { { vm.back(); vm.selectTab("settings") } }
        AhutButton("前往设置", toSettings, variant = AhutButtonVariant.Primary, fullWidth = true)
      }
    }
  }
}

/**
 * 玻璃风格的滑条行：上方「标签 + 当前数值」，下方滑条。
 * 拖动时经 onPreview 实时预览，松手后经 onCommit 落库。
 */
@Composable
private fun GlassSliderRow(
  label: String,
  value: Float,
  range: ClosedFloatingPointRange<Float>,
  onPreview: (Float) -> Unit,
  onCommit: (Float) -> Unit,
) {
  // NaN marks "not dragging": the row then shows the caller's value, and during a drag it shows
  // the local value.
  var drag by remember { mutableFloatStateOf(Float.NaN) }
  val shown = if (drag.isNaN()) value else drag
  Column(
    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      AhutText(label, color = palTextPrimary, fontSize = 13, fontWeight = FontWeight.Medium)
      Spacer(Modifier.weight(1f))
      // Locale.US keeps the decimal point as "." on every device locale; 0.9 shows as "0.90".
      AhutText(String.format(java.util.Locale.US, "%.2f", shown), color = palTextHelper, fontSize = 12)
    }
    // On release the committed value falls back to the caller's value if no change was seen. drag
    // is reset before the callbacks, and onPreview runs before onCommit, so the caller's previewed
    // state matches what is committed.
    AhutSlider(
      value = shown,
      onValueChange = { drag = it; onPreview(it) },
      valueRange = range,
      modifier = Modifier.fillMaxWidth(),
      onValueChangeFinished = {
        val committed = if (drag.isNaN()) value else drag
        drag = Float.NaN
        onPreview(committed)
        onCommit(committed)
      },
    )
  }
}
