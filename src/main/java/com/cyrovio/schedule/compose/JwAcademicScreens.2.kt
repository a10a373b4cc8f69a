package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop
import kotlin.text.Regex

// 课表符号 -> 显示颜色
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
 * Symbols not in the table fall back to the same grey used for "＝".
 */
private fun symbolColor(symbol: String): Color =
    SYMBOL_COLORS[symbol] ?: Color(0xFF9CA3AF)

// ════════════════ 通用区块 ════════════════

@Composable
private fun SectionCard(backdrop: Backdrop, title: String, text: String) {
    AhutCard(backdrop = backdrop) {
        AhutText(title, color = palTextPrimary, fontSize = 15, fontWeight = FontWeight.Bold)
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        AhutText(text, color = palTextBody, fontSize = 13)
    }
}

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
    // Text inside the first pair of parentheses; empty when the category has none. "专业必修 (1-8学期)"
    // gives "1-8学期".
    val periodInfo = bracketMatch?.groupValues?.get(1) ?: ""
    // Cuts from the first "(" to the end, along with the spaces before it, so the example above
    // gives "专业必修". A category that starts with "(" would leave nothing, so the full string is
    // used instead.
    val catName = category.replace(Regex("""\s*\(.*"""), "").trim().ifEmpty { category }

    AhutCard(backdrop = backdrop) {
        // The whole header row toggles expansion, not only the 展开/收起 label.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AhutText(catName, color = cyanDark, fontSize = 14, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            AhutText(periodInfo, color = palTextMute, fontSize = 12)
            AhutText(
                "${courses.size}门 · ${if (expanded) "收起" else "展开"}",
                color = palTextMute, fontSize = 11,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // An expanded category with no courses shows only its header, which reads "0门".
        if (expanded && courses.isNotEmpty()) {
            // A divider comes before every course, the first one too, so it also separates the
            // list from the header.
            courses.forEach { course ->
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Color(0xFFE5E7EB))
                Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        AhutText(course.tpjxjhKcmc, color = palTextBody, fontSize = 12,
                            modifier = Modifier.weight(1f))
                        // A missing credit value shows as "?学分".
                        AhutText("${course.xf ?: "?"}学分", color = cyanDark, fontSize = 11,
                            fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(2.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Colour priority: zsf gives green, else cj gives amber, else red, whether
                        // or not bz is set.
                        val scoreColor = when {
                            course.zsf != null && course.bz == null ->
                                Color(0xFF16A34A)
                            course.zsf != null -> Color(0xFF16A34A)
                            course.cj != null -> Color(0xFFD97706)
                            else -> Color(0xFFDC2626)
                        }
                        // Same priority for the text: zsf, then cj, then "不合格" when only a remark
                        // exists, else "未评".
                        val scoreText = when {
                            course.zsf != null -> course.zsf
                            course.cj != null -> course.cj
                            course.bz != null -> "不合格"
                            else -> "未评"
                        }
                        AhutText(if (course.cj != null || course.bz != null) scoreText else scoreText,
                            color = scoreColor, fontSize = 11, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // Each part is added only when present; with neither score the text is
                        // empty.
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
                        AhutText(course.bz, color = Color.Red.copy(alpha = .6f), fontSize = 10)
                    }
                }
            }
        }
    }
}
