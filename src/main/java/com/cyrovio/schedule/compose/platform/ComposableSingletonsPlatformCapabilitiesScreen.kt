/*
 * Provides two fixed item lambdas for the capabilities list. One puts PlatformLoadingState inside
 * a titled PlatformSectionCard, and the other shows only a PlatformSectionTitle heading with no
 * card around it.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPlatformCapabilitiesScreen {
    val lambda_1230156582: @Composable () -> Unit = @Composable {
                PlatformLoadingState()
            }

    val lambda_462804692: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionCard(
                title = "正在检测",
                content = lambda_1230156582
            )
        }

    val lambda_240960428: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionTitle("能力清单")
        }
}
