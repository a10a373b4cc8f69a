/*
 * Renders one fitness standard inside the caller's column: a header with the item's label and
 * unit, then label-value rows for the male and female qualified bounds and any excellent
 * thresholds. The row text comes from fitnessBoundText and fitnessCompareText.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.FitnessStandard

/**
 * 单个体测项目标准：项目名、单位，以及男女合格/优秀标准。
 */
@Composable
internal fun ColumnScope.FitnessStandardContent(standard: FitnessStandard) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes this column fill the row's width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DsText(
                standard.item.label,
                DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            val unit = standard.item.unit
            // A blank unit shows as "无" rather than an empty label, giving "单位：无".
            DsText(
                "单位：${unit.ifBlank { "无" }}",
                DsType.badge.copy(color = DsColor.textPlaceholder),
                maxLines = 1,
            )
        }
    }

    Spacer(Modifier.height(8.dp))

    // Both qualified rows are always shown. Each passes a qualified value and an upper value to
    // fitnessBoundText.
    CampusKeyValueRow(
        "男生合格",
        fitnessBoundText(standard.item, standard.maleQualified, standard.maleUpper),
    )
    CampusKeyValueRow(
        "女生合格",
        fitnessBoundText(standard.item, standard.femaleQualified, standard.femaleUpper),
    )
    // Excellent rows appear only when their nullable threshold is set, so a standard without them
    // shows just the two qualified rows.
    standard.maleExcellent?.let {
        CampusKeyValueRow(
            "男生优秀",
            fitnessCompareText(standard.item, it),
        )
    }
    standard.femaleExcellent?.let {
        CampusKeyValueRow(
            "女生优秀",
            fitnessCompareText(standard.item, it),
        )
    }
}
