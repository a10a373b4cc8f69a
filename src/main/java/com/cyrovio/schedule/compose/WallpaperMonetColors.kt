/*
 * Re-extracts the monet colours from the background store, returning them or null.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.BackgroundStore

fun wallpaperMonetColors(store: BackgroundStore): BackgroundStore.MonetColors? =
    store.refreshMonetColors()
