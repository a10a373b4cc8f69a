/*
 * Keeps each key's latest anchor and, when it changes, the anchor it replaced, so an animation can
 * run from from(key) to to(key) as progress goes from 0 to 1. finish clears the start anchors.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

class DsSharedElementRegistry {
    private val anchors = mutableStateMapOf<String, DsElementAnchor>()
    private val _from = mutableStateMapOf<String, DsElementAnchor>()
    var progress by mutableFloatStateOf(1f); private set

    fun anchor(key: String, anchor: DsElementAnchor) {
        val prev = anchors[key]
        if (prev != null && prev.size == anchor.size && prev.offset == anchor.offset) return
        // A first anchor is its own start, so hasFrom stays false until the anchor really moves.
        _from[key] = prev ?: anchor
        anchors[key] = anchor
    }

    fun from(key: String): DsElementAnchor? = _from[key]
    fun to(key: String): DsElementAnchor? = anchors[key]
    fun hasFrom(key: String): Boolean = key in _from && _from[key] != anchors[key]
    fun updateProgress(value: Float) { progress = value.coerceIn(0f, 1f) }
    fun finish() { _from.clear(); progress = 1f }
}
