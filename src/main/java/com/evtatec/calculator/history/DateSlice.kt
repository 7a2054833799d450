/*
 * Date groups for the history list, ordered from newest to oldest.
 */
package com.evtatec.calculator.history

enum class DateSlice {
  FUTURE,
  TODAY,
  YESTERDAY,
  THIS_WEEK,
  LAST_WEEK,
  THIS_MONTH,
  LAST_MONTH,
  THIS_YEAR,
  OLDER,
}
