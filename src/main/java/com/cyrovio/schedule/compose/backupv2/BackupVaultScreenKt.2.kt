package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsPageHPadding

/** 敏感信息处理说明 + 导出前脱敏审计。 */
@Composable
private fun SecretsNoticeCard(state: SecretsAuditState) {
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(DsColor.warningSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("!", maxLines = 1, style = DsType.rowTitle.copy(color = DsColor.warningText))
                }
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the title column the leftover width, so the badge keeps its own
                // size at the end of the row and long titles are cut to one line.
                Column(Modifier.weight(1f)) {
                    Text("敏感信息默认不写入", maxLines = 1, style = DsType.rowTitle)
                    Text("只备份数据，不备份凭据", maxLines = 1, style = DsType.rowDesc)
                }
                DsBadge(text = "自动脱敏", kind = DsBadgeKind.Warning)
            }
            Spacer(Modifier.height(11.dp))
            Text(
                text = "WebDAV 凭据、Cookie / 会话、密码 / 密钥、验证码、设备令牌、服务器令牌等按键名自动剔除；只记录数量，不记录键名和值。",
                style = DsType.rowDesc,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            when (state) {
                // Loading and Unavailable show a single status line, and counts appear only once
                // the state is Ready.
                SecretsAuditState.Loading -> AuditLine("正在审计本机偏好键…", DsColor.textHelper)
                SecretsAuditState.Unavailable -> AuditLine(
                    "暂时无法读取本机偏好；导出时引擎仍会强制剔除敏感键。",
                    DsColor.warningText,
                )
                is SecretsAuditState.Ready -> {
                    val s = state.summary
                    // A zero or negative total counts as nothing found, so the group breakdown is
                    // skipped in that case even when groups is not empty.
                    if (s.total <= 0) {
                        AuditLine("审计结果：本机未检出敏感键（0 个）。", DsColor.successText)
                    } else {
                        AuditLine("审计结果：检出 ${s.total} 个敏感键，导出时全部剔除。", DsColor.warningText)
                        // 分组摘要：只展示数量，键名与值绝不展示。
                        if (s.groups.isNotEmpty()) {
                            Spacer(Modifier.height(5.dp))
                            // Each group entry is destructured into a label and a count, so
                            // ("Cookie", 2) and ("Password", 1) render as "Cookie 2 · Password 1";
                            // anything past three lines ends in an ellipsis.
                            Text(
                                text = s.groups.joinToString(" · ") { (g, n) -> "$g $n" },
                                style = DsType.rowDesc.copy(color = DsColor.textBody),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
