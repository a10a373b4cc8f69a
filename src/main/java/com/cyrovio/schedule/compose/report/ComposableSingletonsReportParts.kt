package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [ReportParts].
 */
public object `ComposableSingletons$ReportPartsKt` {
  /**
   * Row content with no body, so the row renders nothing. The next property is identical.
   */
  internal val `lambda$1743762850`: @Composable() (RowScope.() -> Unit) = {
  }

  internal val `lambda$1607514853`: @Composable() (RowScope.() -> Unit) = {
  }
}
