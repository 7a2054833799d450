/*
 * Builds the history list's rows: entries newest first, with a header row before the first entry
 * of each date group. Group boundaries are midnights computed once from the given moment with one
 * Calendar in the default time zone and locale. Each entry takes the first group, checked from
 * newest to oldest, whose boundary it reaches. Each entry is copied with a selection state that
 * matches the mode.
 */
package com.evtatec.calculator.history

import java.util.Calendar
import java.util.Date

/**
 * Changes the calendar in place and returns nothing, so callers apply it after moving the date.
 */
private fun Calendar.atMidnight() {
  set(Calendar.HOUR_OF_DAY, getActualMinimum(Calendar.HOUR_OF_DAY))
  clear(Calendar.MINUTE)
  clear(Calendar.SECOND)
  clear(Calendar.MILLISECOND)
}

fun getChronologicallySortedList(
    entries: List<Entry>,
    moment: Long,
    isSelectionModeEnabled: Boolean = false,
): MutableList<HistoryItem> {

  val res: MutableList<HistoryItem> = mutableListOf()
  if (entries.isEmpty()) {
    return res
  }
  // Sort in decreasing timestamp order
  val sortedList = entries.sortedDescending()

  // The same calendar is reused; most blocks reset it to moment, but the future block builds on
  // today's midnight and must follow it directly.
  val calendar = Calendar.getInstance()

  // Prepare boundary date for each group
  // Today
  calendar.apply {
    timeInMillis = moment
    atMidnight()
  }
  val todayBoundary = calendar.time

  // Future
  calendar.apply { add(Calendar.DATE, +1) }.atMidnight()
  val futureBoundary = calendar.time

  // Yesterday
  calendar.apply {
    timeInMillis = moment
    add(Calendar.DATE, -1)
  }.atMidnight()
  val yesterdayBoundary = calendar.time

  // This week
  calendar.apply {
    // Setting the day of the week to the locale's first day gives the start of the current week,
    // such as Sunday in US locales.
    timeInMillis = moment
    set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
  }.atMidnight()
  val thisWeekBoundary = calendar.time

  // Last week
  calendar.apply {
    timeInMillis = moment
    set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
    add(Calendar.WEEK_OF_YEAR, -1)
  }.atMidnight()
  val lastWeekBoundary = calendar.time

  // This month
  calendar.apply {
    timeInMillis = moment
    set(Calendar.DAY_OF_MONTH, getActualMinimum(Calendar.DAY_OF_MONTH))
  }.atMidnight()
  val thisMonthBoundary = calendar.time

  // Last month
  calendar.apply {
    timeInMillis = moment
    set(Calendar.DAY_OF_MONTH, getActualMinimum(Calendar.DAY_OF_MONTH))
    add(Calendar.MONTH, -1)
  }.atMidnight()
  val lastMonthBoundary = calendar.time

  // This year
  calendar.apply {
    timeInMillis = moment
    set(Calendar.DAY_OF_YEAR, 1)
    // set to midnight
  }.atMidnight()
  val startOfYearBoundary = calendar.time

  for (entry in sortedList) {
    val date = Date(entry.timestamp)
    val dateSlice =
        when {
          // Each boundary is inclusive, so an entry at exactly today's midnight is TODAY. The
          // boundaries overlap, so the order of checks decides: if the week began in the previous
          // month, that month's last days still land in THIS_WEEK.
          date.after(futureBoundary) || date == futureBoundary -> DateSlice.FUTURE
          date.after(todayBoundary) || date == todayBoundary -> DateSlice.TODAY
          date.after(yesterdayBoundary) || date == yesterdayBoundary -> DateSlice.YESTERDAY
          date.after(thisWeekBoundary) || date == thisWeekBoundary -> DateSlice.THIS_WEEK
          date.after(lastWeekBoundary) || date == lastWeekBoundary -> DateSlice.LAST_WEEK
          date.after(thisMonthBoundary) || date == thisMonthBoundary -> DateSlice.THIS_MONTH
          date.after(lastMonthBoundary) || date == lastMonthBoundary -> DateSlice.LAST_MONTH
          date.after(startOfYearBoundary) || date == startOfYearBoundary -> DateSlice.THIS_YEAR
          else -> DateSlice.OLDER
        }
    val item = HistoryDateItem(dateSlice)
    // Entries come newest first, so a group's header is added once, just before its first entry.
    if (!res.contains(item)) {
      res.add(item)
    }

    // Update the selectionState, before adding the item
    val entryToAdd = entry.copy()
    entryToAdd.selectionState =
        if (!isSelectionModeEnabled) {
          Entry.SelectionState.NOT_SELECTABLE
        } else {
          if (entry.isSelected()) Entry.SelectionState.SELECTED
          else Entry.SelectionState.DESELECTED
        }
    // Add the item
    res.add(HistoryEntryItem(entryToAdd))
  }
  return res
}
