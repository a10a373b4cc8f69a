/*
 * Holds two shared composable lambdas for one loading list item: the inner one draws
 * PlatformLoadingState, and the outer one, an item lambda on LazyItemScope, places it inside a
 * titled PlatformSectionCard.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDiagnosticsScreen {
    val lambda_763486679: @Composable () -> Unit = @Composable {
                PlatformLoadingState()
            }

    val lambda_1732397435: @Composable LazyItemScope.() -> Unit = @Composable {
            PlatformSectionCard(
                title = "正在体检",
                content = lambda_763486679
            )
        }
}
