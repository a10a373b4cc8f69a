/*
 * Holds three reusable composable lambdas for the message and support screens. The help lambda
 * takes a Backdrop and passes it to each AhutCard; the other two run as ColumnScope content inside
 * a column their caller owns. All three draw text with AhutText and the shared palTextPrimary,
 * palAccent and palTextHelper colours.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.Backdrop

/** 消息与支持页面中复用的 composable lambda。 */
object `ComposableSingletons$MessageSupportScreensKt` {
    /** 使用帮助页：按分组列出 [HelpGroups] 中的每一条说明。 */
    internal val `lambda$1796329269`: @Composable (Backdrop) -> Unit = @Composable { backdrop ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp)
            ) {
                // The section title comes first, then one AhutCard per group in HelpGroups order;
                // an empty HelpGroups leaves only the title.
                AhutSectionTitle("使用帮助")
                HelpGroups.forEach { group ->
                    AhutCard(backdrop) {
                        AhutText(group.title, palTextPrimary, sizeSp = 14, weight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(4.dp))
                        // Each entry is destructured into label and body; the 8dp top padding on
                        // every label spaces consecutive entries apart, so the first label sits
                        // 4dp + 8dp below the group title.
                        group.entries.forEach { (label, body) ->
                            AhutText(label, palAccent, sizeSp = 13, weight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                            Spacer(Modifier.height(2.dp))
                            AhutText(body, palTextHelper, sizeSp = 12)
                        }
                    }
                }
            }
        }

    /** 关于卡片的头部：圆形图标、应用名与简介。 */
    internal val `lambda$1666983708`: @Composable ColumnScope.() -> Unit = @Composable {
                // Filling the width and centring horizontally puts the icon and both text lines on
                // the card's centre line.
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Because the box is square (72dp by 72dp), RoundedCornerShape(50) gives 50%
                    // corners and clips it to a circle, filled with the accent colour at 12%
                    // alpha.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(50))
                            .background(palAccent.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The box centres this single character inside the circle.
                        AhutText("青", palAccent, sizeSp = 28, weight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                    AhutText("青畈小站", palTextPrimary, sizeSp = 19, weight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(2.dp))
                    AhutText("校园便利工具集合", palTextHelper, sizeSp = 13)
                }
            }

    /** 赞赏卡片的标题与说明文字。 */
    internal val `lambda$508699207`: @Composable ColumnScope.() -> Unit = @Composable {
                // There is no own container, so these lines stack in the caller's column, title
                // above the 4dp spacer.
                AhutText("觉得作者做得不错，赞赏一下吧", palTextPrimary, sizeSp = 14, weight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                AhutText(
                    "本赞赏没有任何作用，仅是支持作者。金额随意，心意最重要。",
                    palTextHelper, sizeSp = 12,
                )
            }
}
