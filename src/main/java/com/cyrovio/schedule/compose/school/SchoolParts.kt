package com.cyrovio.schedule.compose.school

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AhutText
import com.cyrovio.schedule.compose.AhutToggle
import com.cyrovio.schedule.compose.palAccent
import com.cyrovio.schedule.compose.palDanger
import com.cyrovio.schedule.compose.palOrange
import com.cyrovio.schedule.compose.palTextBody
import com.cyrovio.schedule.compose.palTextHelper
import com.cyrovio.schedule.compose.palTextPrimary
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit2.DsSpace
import com.cyrovio.schedule.core.data.school.SampleDay
import com.cyrovio.schedule.core.data.school.SchoolProfile
import com.cyrovio.schedule.core.data.school.TimeSlotScheme

/* 学校选择页与作息档案页共用的小部件。 */

private val cardShape = RoundedCornerShape(14.dp)

@Composable
fun SchoolPageHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    description: String? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletons.SchoolPartsKt.lambda199896694,
    trailing: @Composable RowScope.() -> Unit = ComposableSingletons.SchoolPartsKt.lambda199896694,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = DsSpace.xl, vertical = DsSpace.md), verticalAlignment = Alignment.CenterVertically) {
        AhutText("‹", palAccent, 22, FontWeight.Bold, Modifier.clickable(onClick = onBack).padding(end = DsSpace.md))
        Column(Modifier.weight(1f)) {
            AhutText(title, palTextPrimary, 18, FontWeight.ExtraBold, maxLines = 1)
            (subtitle ?: description)?.let { AhutText(it, palTextHelper, 12, maxLines = 2) }
        }
        actions()
        trailing()
    }
}

@Composable
fun SchoolTextAction(text: String, onClick: () -> Unit, color: Color = palAccent) {
    AhutText(text, color, 13, FontWeight.Bold, Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp))
}

@Composable
fun SchoolChipRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(DsSpace.sm), content = content)
}

@Composable
fun SchoolFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    AhutText(
        label, if (selected) palAccent else palTextBody, 12, if (selected) FontWeight.Bold else FontWeight.Normal,
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) palAccent.copy(alpha = 0.16f) else AhutTokens.surfaceAt(0.5f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

@Composable
fun SchoolHint(text: String) = AhutText(text, palTextHelper, 12)

@Composable
fun SchoolCardTitle(text: String) = AhutText(text, palTextPrimary, 15, FontWeight.ExtraBold)

@Composable
fun SchoolNoticeCard(text: String, modifier: Modifier = Modifier, tone: SchoolNoticeTone = SchoolNoticeTone.Info) {
    val color = when (tone) {
        SchoolNoticeTone.Info -> palAccent
        SchoolNoticeTone.Warning -> palOrange
        SchoolNoticeTone.Error -> palDanger
    }
    AhutText(text, color, 12, FontWeight.Medium,
        modifier.fillMaxWidth().clip(cardShape).background(color.copy(alpha = 0.10f)).padding(12.dp))
}

@Composable
fun SchoolEmptyState(title: String, message: String? = null, modifier: Modifier = Modifier, desc: String? = null) {
    Column(modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AhutText(title, palTextPrimary, 15, FontWeight.Bold)
        (message ?: desc)?.let { Spacer(Modifier.height(6.dp)); AhutText(it, palTextHelper, 12) }
    }
}

@Composable
fun SchoolCard(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(cardShape).background(AhutTokens.surfaceAt(0.6f)).padding(DsSpace.md), content = content)
}

@Composable
fun SchoolProfileCard(profile: SchoolProfile, selected: Boolean, onSelect: () -> Unit, onEdit: () -> Unit, summary: String) {
    Row(
        Modifier.fillMaxWidth().clip(cardShape).background(AhutTokens.surfaceAt(0.6f))
            .border(if (selected) 1.5.dp else 0.dp, if (selected) palAccent else Color.Transparent, cardShape)
            .clickable(onClick = onSelect).padding(DsSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            AhutText(profile.name + if (profile.builtin) "" else "（自定义）", palTextPrimary, 15, FontWeight.Bold)
            if (profile.region.isNotBlank()) AhutText(profile.region, palTextHelper, 11)
            AhutText(summary, palTextHelper, 11)
            if (selected) AhutText("当前使用", palAccent, 11, FontWeight.Bold)
        }
        SchoolTextAction("详情", onEdit)
    }
}

@Composable
fun SchoolSwitchRow(title: String, desc: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            AhutText(title, palTextPrimary, 13, FontWeight.Medium)
            AhutText(desc, palTextHelper, 11)
        }
        AhutToggle(checked, onCheckedChange)
    }
}

/** 方案里每一节一行，点一行改时间。 */
@Composable
fun SchoolSlotTable(scheme: TimeSlotScheme, onTapSlot: (Int) -> Unit) {
    scheme.slots.forEach { slot ->
        Row(Modifier.fillMaxWidth().clickable { onTapSlot(slot.number) }.padding(vertical = 6.dp)) {
            AhutText("第 ${slot.number} 节", palTextPrimary, 13, modifier = Modifier.width(72.dp))
            AhutText("${slot.startTime}-${slot.endTime}", palTextBody, 13, modifier = Modifier.weight(1f))
            if (scheme.isEvening(slot.number)) AhutText("晚", palOrange, 11, FontWeight.Bold)
        }
    }
}

@Composable
fun SchoolDaySelector(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    SchoolChipRow {
        labels.forEachIndexed { i, label -> SchoolFilterChip(label, i == selectedIndex) { onSelect(i) } }
    }
}

@Composable
fun SchoolDayPreviewCard(day: SampleDay) {
    SchoolCard {
        AhutText("${day.label} · ${day.scheme.label}", palTextPrimary, 14, FontWeight.Bold)
        AhutText(day.summary() + if (day.gapMinutes > 0) " · 课间共 ${day.gapMinutes} 分钟" else "", palTextHelper, 12)
        Spacer(Modifier.height(6.dp))
        day.slots.forEach { s ->
            AhutText("第 ${s.number} 节（第 ${s.bigSection} 大节）${s.startTime}-${s.endTime} · ${s.durationMinutes} 分钟",
                if (s.isEvening) palOrange else palTextBody, 12)
        }
    }
}

@Composable
fun SchoolPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    AhutText(text, Color.White, 14, FontWeight.Bold,
        modifier.clip(RoundedCornerShape(12.dp)).background(if (enabled) palAccent else palAccent.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp))
}

@Composable
fun SchoolOutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    AhutText(text, palAccent, 14, FontWeight.Bold,
        modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, palAccent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp))
}
