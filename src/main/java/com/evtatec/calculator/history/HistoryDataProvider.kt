/*
 * Lets a caller get the history, editor and storage together.
 */
package com.evtatec.calculator.history

interface HistoryDataProvider {
  fun getHistoryBundle(): HistoryBundle
}
