/*
 * Composes one row of a lazy list of venue bookings. It reads the booking at the given index and
 * builds a column layout node padded 16 dp horizontally and 3 dp vertically. Inside that node it
 * places a CampusCard whose body is a remembered BookingCardContent holding the booking, the
 * cancel callback and the venue list. The dirty flags decide whether the row is composed or
 * skipped. Every start call on the composer must stay paired with its end call in the same nesting
 * order.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.VenueBooking

import kotlin.jvm.internal.Lambda

// Item content of the bookings list: each booking is padded and shown in a CampusCard.
class BookingItemContent(
    private val items: List<VenueBooking>,
    private val onCancelBooking: (VenueBooking) -> Unit,
    private val venues: List<CampusVenue>
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When changed has no bits under mask 6, the composer is asked whether scope changed, and
        // dirty becomes changed OR-ed with 4 if it did, or with 2 if not.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index is handled the same way under mask 0x30, adding 32 if it changed or 16 if not.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Example: changed 0 with scope and index both unchanged gives dirty 18, and 18 and 0x93
        // is 18, not 146, so the first argument is true; when shouldExecute returns false, the row
        // is skipped to its group end.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // items[index] throws for an index outside the list, so the item count given to the
            // lazy list must match items.
            val booking = items[index]
            // This replace group stays open until endReplaceGroup, after the node and all its
            // markers are closed.
            composer.startReplaceGroup(1444095219)
            sourceInformation(composer, "CN(booking)*159@6894L2396:SportScreen.kt#2m6c72")
            val modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
            val policy: MeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compositeKeyHash
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created only while inserting; on recomposition the node already in the
            // tree is reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            // The key hash is only pushed to the node when it is new or has changed.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384672921, "C89@4556L9:Column.kt#2w3rfo")
            sourceInformationMarkerStart(composer, -288728109, "C160@6997L2267,160@6986L2278:SportScreen.kt#2m6c72")
            // The card body is a composable lambda remembered under a fixed key, so this booking,
            // onCancelBooking and venues reach the card only through BookingCardContent.
            CampusCard(
                null,
                null,
                rememberComposableLambda(759226552, true, BookingCardContent(booking, onCancelBooking, venues), composer, 54)
                    as (ColumnScope, Composer, Int) -> Unit,
                composer,
                384,
                3,
            )
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // endNode closes the node from startReusableNode; the three marker ends that follow
            // close the ReusableComposeNode, Layout and Column markers, in reverse order of
            // opening.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
