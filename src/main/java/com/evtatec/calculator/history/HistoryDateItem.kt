/*
 * Header row for one date group; its id is the negated ordinal, from 0 (FUTURE) down to -8
 * (OLDER).
 */
package com.evtatec.calculator.history

data class HistoryDateItem(val dateSlice: DateSlice) : HistoryItem() {
  override val type: Int
    get() = DATE_VIEW_TYPE

  override val id: Long
    get() = -dateSlice.ordinal.toLong()

  override fun get(): DateSlice = dateSlice
}
