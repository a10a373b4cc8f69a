/*
 * Draws one purchase request inside a caller's column. The title and author sit beside a status
 * badge, and an optional reason follows below them. The badge kind is picked from the request
 * state. The whole reason row is left out when its text is empty.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.PurchaseRequest
import com.cyrovio.schedule.core.data.campus.PurchaseState

// 采购申请卡片内容。
class PurchaseRequestCardContent(private val request: PurchaseRequest) {
    @Composable
    fun ColumnScope.Content() {
            // Centers the two-line text block and the badge vertically against each other.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text all width the badge leaves, so a long title is cut to
                // one line instead of pushing the badge aside.
                Column(Modifier.weight(1f)) {
                    DsText(
                        request.title,
                        DsType.body.copy(fontWeight = FontWeight.W600, color = DsColor.textTitle),
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(3.dp))
                    DsText(request.author, DsType.helper, maxLines = 1)
                }
                Spacer(Modifier.width(8.dp))
                DsBadge(
                    request.state.label,
                    when (request.state) {
                        PurchaseState.SUBMITTED -> DsBadgeKind.Info
                        PurchaseState.ACCEPTED -> DsBadgeKind.Primary
                        PurchaseState.ORDERED -> DsBadgeKind.Warning
                        PurchaseState.DELIVERED -> DsBadgeKind.Success
                        PurchaseState.REJECTED -> DsBadgeKind.Neutral
                    },
                )
            }
            // The spacer sits inside the check, so an empty reason leaves no extra gap.
            if (request.reason.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                DsText(request.reason, DsType.helper, maxLines = 3)
            }
        }
    }
