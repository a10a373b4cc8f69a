/*
 * Renders a searchable, filterable help page for voice commands, built from the shared Voice page
 * scaffold and sections. Two remembered values, the query text and the chosen category, drive a
 * filtered list. That list is recomputed on every recomposition and feeds the count badge, the
 * command table or empty state, and the footer's preview action. Tapping a table row or the
 * preview action passes a command's canonical text to onTryCommand. The header row and data rows
 * share TableCell with matching fixed column widths so their columns line up.
 */
package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsInputCapsule
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.voice.CommandCategory
import com.cyrovio.schedule.core.domain.voice.CommandHelpEntry
import com.cyrovio.schedule.core.domain.voice.CommandHelpSection
import com.cyrovio.schedule.core.domain.voice.VoiceCommandCatalog

/**
 * 命令帮助：提供搜索/筛选、命令表（可横向滚动）与更多引导。
 */
@Composable
fun VoiceCommandHelpScreen(
    sections: List<CommandHelpSection> = VoiceCommandCatalog.sections(),
    onBack: () -> Unit,
    onTryCommand: (String) -> Unit = {},
    onOpenVoiceSettings: () -> Unit = {}
) {
    // Held with remember, so both values persist across recompositions while this composable stays
    // in composition; a null category means no category filter is applied.
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<CommandCategory?>(null) }

    val all = sections.flatMap { it.entries }
    // A blank query (empty or whitespace only) shows every entry from sections; otherwise the list
    // comes from VoiceCommandCatalog.search rather than from the sections parameter.
    val base = if (query.isBlank()) all else VoiceCommandCatalog.search(query)
    // The category filter runs after the search, so both narrow the list together; for example, a
    // query with 5 hits, 2 of them in the chosen category, yields 2 rows and a "2 条" count.
    val filtered = base.filter { category == null || it.category == category }

    VoicePageScaffold(
        title = "命令帮助",
        subtitle = "说法 · 槽位 · 示例",
        onBack = onBack,
        trailingCount = "${filtered.size} 条",
        actions = {
            VoiceIconButton(
                contentDescription = "打开语音设置",
                icon = VoiceIcon.ChevronRight,
                onClick = onOpenVoiceSettings
            )
        }
    ) {
        VoiceSection(header = "搜索", subtitle = "支持说法/说明/示例") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DsInputCapsule(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "搜索「语速」「考试」「暂停」…"
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The "all" chip is selected exactly when category is null, and tapping it
                    // clears the category but keeps the query.
                    VoiceChip("全部", category == null, { category = null })
                    CommandCategory.entries.forEach { c ->
                        VoiceChip(c.title, category == c, { category = c })
                    }
                }
                // The chosen category's description appears only while a category is selected.
                category?.let { c ->
                    DsText(
                        text = c.description,
                        style = com.cyrovio.schedule.compose.uikit.DsType.rowDesc
                    )
                }
            }
        }

        // An empty result replaces the table with an empty state whose action resets both query
        // and category, which brings back the full list on the next recomposition.
        if (filtered.isEmpty()) {
            VoiceSection(header = "没有匹配") {
                VoiceEmptyState(
                    title = "没有找到这条说法",
                    message = "试试更短的关键词，或者点「全部」浏览所有命令。",
                    actionText = "清空筛选",
                    onAction = {
                        query = ""
                        category = null
                    }
                )
            }
        } else {
            VoiceSection(header = "命令表", subtitle = "点行填入指令") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 6.dp)
                ) {
                    // The fixed width keeps the four columns at full size inside the horizontal
                    // scroll instead of squeezing them to the screen width; the columns take 190 +
                    // 210 + 210 + 120 = 730 dp, plus 24 dp of row padding.
                    val tableWidth = 790.dp
                    Column(modifier = Modifier.width(tableWidth)) {
                        CommandTableHeader()
                        filtered.forEachIndexed { index, entry ->
                            CommandTableRow(entry) { onTryCommand(entry.canonical) }
                            // Dividers go only between rows: with three rows, dividers follow
                            // indices 0 and 1 but not 2.
                            if (index != filtered.lastIndex) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp)
                                        .height(1.dp)
                                        .background(DsColor.divider)
                                )
                            }
                        }
                    }
                }
            }
        }

        VoiceSection(header = "使用提示") {
            VoiceTip(
                title = "遇到识别不准？换个说法",
                body = "比如「语速太快」可改成「说慢点」；「来个考试」可改成「进入考试模式」。"
            )
        }

        VoiceSection(header = "更多") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The secondary action tries the first currently filtered command, and falls back
                // to a fixed phrase when the filters leave no entries.
                VoiceFooter(
                    helperText = "打开语音设置",
                    helperAction = onOpenVoiceSettings,
                    secondaryText = "试听示例",
                    secondaryAction = {
                        val preview = filtered.firstOrNull()?.canonical ?: "今天有什么课"
                        onTryCommand(preview)
                    }
                )
            }
        }

        Spacer(Modifier.height(4.dp))
    }
}

/**
 * These column widths must match the ones in CommandTableRow; changing one without the other
 * misaligns the header and the data.
 */
@Composable
private fun CommandTableHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DsColor.bgPress)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TableCell("说法", 190.dp, header = true)
        TableCell("会做什么", 210.dp, header = true)
        TableCell("示例", 210.dp, header = true)
        TableCell("槽位", 120.dp, header = true)
    }
}

@Composable
private fun CommandTableRow(entry: CommandHelpEntry, onTry: () -> Unit) {
    // The whole row is a single clickable button, and its minimum height of 56 dp keeps rows with
    // one line of text at least that tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onTry)
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.width(190.dp).padding(end = 8.dp)) {
            DsText(
                text = entry.canonical,
                style = com.cyrovio.schedule.compose.uikit.DsType.rowTitle.copy(fontSize = 14.sp),
                maxLines = 2
            )
            VoiceStatChip(label = entry.category.title, tint = DsColor.primary)
            // Only the first two aliases are shown, on one line; aliases [a, b, c] render as
            // "也说：a、b".
            if (entry.aliases.isNotEmpty()) {
                DsText(
                    text = "也说：" + entry.aliases.take(2).joinToString("、"),
                    style = com.cyrovio.schedule.compose.uikit.DsType.rowDesc,
                    maxLines = 1
                )
            }
        }
        TableCell(entry.description, 210.dp)
        TableCell(entry.example, 210.dp, color = DsColor.primary)
        // An empty slot list shows a dash instead of a blank cell; slots [x, y] render as "x、y".
        TableCell(
            text = entry.slots.takeIf { it.isNotEmpty() }?.joinToString("、") ?: "—",
            width = 120.dp
        )
    }
}

@Composable
private fun TableCell(
    text: String,
    width: Dp,
    header: Boolean = false,
    color: androidx.compose.ui.graphics.Color = DsColor.textBody
) {
    // Header cells ignore color and use the section header style in weight 700, while body cells
    // use rowDesc tinted with color. Every cell is capped at three lines and keeps an 8 dp
    // trailing gap before the next column.
    DsText(
        text = text,
        style = if (header) com.cyrovio.schedule.compose.uikit.DsType.sectionHeader.copy(fontWeight = FontWeight.W700)
        else com.cyrovio.schedule.compose.uikit.DsType.rowDesc.copy(color = color),
        modifier = Modifier.width(width).padding(end = 8.dp),
        maxLines = 3
    )
}
