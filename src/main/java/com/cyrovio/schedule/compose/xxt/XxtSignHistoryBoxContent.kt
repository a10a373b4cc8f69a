/*
 * Lets the sign-history content function act as Compose Box content by implementing Function3 over
 * BoxScope, Composer and the changed flags, with the screen's values held in constructor fields.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

// Box content that hands its captured values to the screen's content function.
class XxtSignHistoryBoxContent(
    private val flag: Boolean,
    private val onAction: Function0<*>,
    private val title: String,
    private val firstList: List<*>,
    private val firstValue: Int,
    private val secondValue: Int,
    private val fraction: Float,
    private val secondList: List<*>,
    private val lookup: Map<*, *>,
    private val now: Long,
    private val label: String,
    private val onSelect: Function1<*, *>,
    private val thirdList: List<*>,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        // Passes the thirteen fields in declaration order, then the scope, composer and changed
        // flags; the order must match signHistoryBoxContent's parameter list.
        signHistoryBoxContent(
            flag, onAction, title, firstList, firstValue, secondValue, fraction,
            secondList, lookup, now, label, onSelect, thirdList, scope, composer, changed
        )
    }
}
