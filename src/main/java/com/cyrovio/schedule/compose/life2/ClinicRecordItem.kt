/*
 * Draws one lazy-list row by taking the medical record at the given index and wrapping
 * ClinicRecordContent for it in a CampusCard, padded 16 dp on each side and 3 dp above and below.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.MedicalRecord

@Composable
fun LazyItemScope.ClinicRecordItem(
    clinicRecords: List<MedicalRecord>,
    index: Int,
) {
    // Plain list indexing, so an index outside clinicRecords throws IndexOutOfBoundsException.
    val record = clinicRecords[index]
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CampusCard(
            content = { ClinicRecordContent(record) },
        )
    }
}
