package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.data.JwApi

// Training category card: a tappable header row and, when expanded, the course list with completion status.
@Composable private fun TrainingCategoryCard(title: String, courses: List<JwApi.TrainingPlanCourse>, subtitle: String, defaultExpanded: Boolean) {
  // The flag is seeded from defaultExpanded only on first composition; later changes to that
  // argument do not re-collapse or re-expand the card.
  var expanded by remember { mutableStateOf(defaultExpanded) }
  AhutCard {
    // The whole header row is the tap target, not just the arrow.
    Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically) {
      AhutText(title, palTextPrimary, 14, FontWeight.Bold, Modifier.weight(1f))
      // An empty subtitle drops both the badge and its trailing spacer, so the arrow sits directly
      // after the title.
      if (subtitle.isNotEmpty()) {
        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(AhutTokens.surfaceAt(0.5f)).padding(horizontal = 8.dp, vertical = 2.dp), Alignment.TopStart) {
          AhutText(subtitle, palTextHelper, 11)
        }
        Spacer(Modifier.width(6.dp))
      }
      AhutText(if (expanded) "▲" else "▼", palTextHelper, 10)
    }
    if (expanded) {
      // Only titles containing "选修" get the credit-requirement note.
      if (title.contains("选修")) {
        Spacer(Modifier.height(8.dp))
        AhutText("选修课无需全部修完，修满应修学分即可；各专业应修要求不同，以本专业培养方案为准。", palTextHelper, 11)
      }
      Spacer(Modifier.height(8.dp))
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AhutText("课程名称", palTextHelper, 11, FontWeight.Bold, Modifier.weight(1f))
        // These widths (72, 44, 40 dp) must match the cell boxes in each course row, or headers
        // and values misalign.
        AhutText("完成情况", palTextHelper, 11, FontWeight.Bold, Modifier.width(72.dp))
        AhutText("学分", palTextHelper, 11, FontWeight.Bold, Modifier.width(44.dp))
        AhutText("学期", palTextHelper, 11, FontWeight.Bold, Modifier.width(40.dp))
      }
      // The sort below is stable, so completed and pending courses each keep their original
      // relative order.
      Spacer(Modifier.height(4.dp))
      // Completed courses are listed first
      courses.sortedByDescending { it.completion.isNotEmpty() }.forEach { c ->
        Row(Modifier.fillMaxWidth().background(if (c.completion.isNotEmpty()) palGreen.copy(alpha = 0.08f) else Color.Transparent).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          AhutText(c.courseName, palTextPrimary, 12, maxLines = 2, modifier = Modifier.weight(1f))
          Box(Modifier.width(72.dp), Alignment.Center) {
            // An empty completion string counts as not yet taken and shows the "待修" placeholder.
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
