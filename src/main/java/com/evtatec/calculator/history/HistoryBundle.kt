/*
 * Groups a history with its editor and storage so they travel together.
 */
package com.evtatec.calculator.history

import com.evtatec.iink.Editor

data class HistoryBundle(
    val history: History,
    val historyEditor: Editor,
    val historyStorage: HistoryStorage
)
