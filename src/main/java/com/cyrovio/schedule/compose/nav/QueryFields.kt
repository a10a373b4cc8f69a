package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** All query fields on one state holder, so reset() clears them in one shot. */
class QueryFields {
  var keyword by mutableStateOf("")
  var filterKey by mutableStateOf("")
  /**
   * Held as a read-only Set, so changes must reassign it, which is what notifies observers.
   */
  var selectedKeys by mutableStateOf<Set<String>>(emptySet())
  var pageIndex by mutableIntStateOf(0)

  fun reset() {
    keyword = ""; filterKey = ""; selectedKeys = emptySet(); pageIndex = 0
  }
}
