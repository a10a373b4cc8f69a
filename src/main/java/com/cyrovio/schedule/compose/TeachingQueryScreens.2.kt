package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsIconImage

/**
 * 教学查询页 / Teaching queries.
 *
 * A scrollable glass screen listing one card per [TqFeature]; tapping a card navigates to the
 * feature's route. A usage-tip card follows the list.
 */
@Composable
fun TeachingQueriesScreen(vm: AppViewModel) {
    // Padding comes after verticalScroll, so the 24dp bottom gap is part of the scrolled content
    // and only appears at the end.
    GlassScreen { backdrop ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AhutSectionTitle("教学查询")
            // Cards follow TqFeatures order. With an empty list, only the tips section remains.
            for (feature in TqFeatures) {
                // The whole card is the tap target, and each tap sends this entry's route to the
                // view model.
                AhutCard(
                    backdrop = backdrop,
                    modifier = Modifier.clickable { vm.navigate(feature.route) }
                ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // clip comes before background so the faint accent tint is cut to the
                        // rounded corners. Reversed, the tint would fill the square bounds. The
                        // 38dp tile centres a 20dp icon, leaving 9dp on each side.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(palAccent.copy(alpha = 0.1f)),
                            contentAlignment = Alignment.Center
                        ) {
                            DsIconImage(
                                feature.icon,
                                20.dp,
                                palAccent
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column all width left over, which pins the
                        // chevron to the card's right edge even when titles are short.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            AhutText(
                                text = feature.title,
                                color = palTextPrimary,
                                fontSize = 14,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(3.dp))
                            AhutText(
                                text = feature.desc,
                                color = palTextHelper,
                                fontSize = 12
                            )
                        }
                        AhutText(
                            text = "›",
                            color = palTextHelper,
                            fontSize = 20,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            AhutSectionTitle("使用提示")
            AhutCard(backdrop = backdrop) { TeachingQueriesTipsContent() }
        }
    }
}
