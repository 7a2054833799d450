/*
 * Holds one history record; compareTo orders records by timestamp alone, which gives the sorter
 * its newest-first order.
 */
package com.evtatec.calculator.history

data class Entry(
    var id: String,
    var timestamp: Long,
    var hasMiddleDot: Boolean = false,
    var latex: String,
) : Comparable<Entry> {
  var toBeRemoved = false
  /**
   * Declared outside the constructor, so copy() and equals ignore it, and a copy starts at
   * NOT_SELECTABLE.
   */
  @Transient var selectionState: SelectionState = SelectionState.NOT_SELECTABLE

  override fun compareTo(other: Entry): Int {
    return this.timestamp.compareTo(other.timestamp)
  }

  fun isSelected() = (selectionState == SelectionState.SELECTED)

  enum class SelectionState {
    NOT_SELECTABLE,
    DESELECTED,
    SELECTED,
  }
}
