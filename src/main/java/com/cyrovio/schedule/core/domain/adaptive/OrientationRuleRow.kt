/*
 * One table row made of plain strings: scene, requested orientation, lock mode and note.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class OrientationRuleRow(
    val scene: String,
    val requested: String,
    val lock: String,
    val note: String,
)
