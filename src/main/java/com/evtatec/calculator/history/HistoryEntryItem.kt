/*
 * List row wrapping one entry, with the entry's timestamp as its id.
 */
package com.evtatec.calculator.history

data class HistoryEntryItem(val item: Entry) : HistoryItem() {
  override val type: Int
    get() = HISTORY_ENTRY_VIEW_TYPE

  override val id: Long
    get() = item.timestamp

  override fun get(): Entry = item
}
