package com.cyrovio.schedule.compose.uikit

/** Shadow elevation tiers. */
enum class DsShadowLevel {
    /**
     * Reordering entries changes their ordinals and any comparison based on them.
     */
    None,
    Xs,
    Sm,
    Card,
    Float,
    Sheet,
}
