/*
 * Keeps the fixed, parameterless pieces of the permission matrix list as composable lambdas that
 * are created once with the object and reused on every recomposition. Each item lambda runs on
 * LazyItemScope and passes an inner content lambda to PlatformSectionCard. One item is a loading
 * card, one is an empty-state card for when no permission has to be requested, and one is a legend
 * card whose content is a row of sample matrix cells. None of them reads outside state, so they
 * can be called in any order.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.platform.CapabilityStatus

internal object ComposableSingletonsPermissionMatrixScreen {
    val lambda_1685943969: @Composable () -> Unit = @Composable {
                PlatformLoadingState()
            }

    val lambda_658247629: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionCard(
                title = "正在读取",
                content = lambda_1685943969
            )
        }

    val lambda_746999015: @Composable () -> Unit = @Composable {
                    PlatformEmptyState(
                        title = "没有需要申请的权限",
                        message = "当前所有平台能力都不依赖运行时权限。"
                    )
            }

    /**
     * Takes no parameters, so the caller decides when the empty list case applies.
     */
    val lambda_1342705707: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionCard(
                title = "权限清单",
                content = lambda_746999015
            )
        }

    // Legend row: one sample cell for each of the first three capability states
    val lambda_1882080280: @Composable () -> Unit = @Composable {
                    // Each cell is fixed at 96dp, so the row needs 3 × 96 + 2 × 8 = 304dp, plus
                    // 40dp of horizontal padding. That makes 344dp in all, and the cells do not
                    // shrink on narrower screens.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The order follows how CapabilityStatus declares its entries. If there
                        // are fewer than three, take returns them all, and any states after the
                        // third get no sample cell.
                        CapabilityStatus.entries.take(3).forEach { status ->
                            PlatformMatrixCell(
                                status = status,
                                modifier = Modifier.width(96.dp)
                            )
                        }
                    }
            }

    val lambda_1937114582: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionCard(
                title = "图例",
                subtitle = "点一行可以展开详情",
                content = lambda_1882080280
            )
        }
}
