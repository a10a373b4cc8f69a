package com.cyrovio.schedule.compose.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Cached composable lambdas for SchoolParts, as the Compose compiler emits them
// in ComposableSingletons$SchoolPartsKt.
internal object ComposableSingletons {
    internal object SchoolPartsKt {
        /**
         * An empty lambda held once, so every use shares one stable instance.
         */
        internal val lambda199896694: @Composable RowScope.() -> Unit = {}
    }

}
