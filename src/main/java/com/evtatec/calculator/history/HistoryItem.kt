/*
 * Common shape of list rows: a payload, a view type and an id.
 */
package com.evtatec.calculator.history

sealed class HistoryItem {
  abstract fun get(): Any
  abstract val type: Int
  abstract val id: Long

  companion object {
    const val DATE_VIEW_TYPE = 0
    const val HISTORY_ENTRY_VIEW_TYPE = 1
  }
}
