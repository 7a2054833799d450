/*
 * Models the two kinds of symbol-list row: a category label string resource and a string-array
 * resource of symbols.
 */
package com.evtatec.calculator.symbols

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

sealed class SymbolListEntity {
    data class Category(@StringRes val categoryLabelRes: Int) : SymbolListEntity()
    data class List(@ArrayRes val listRes: Int) : SymbolListEntity()
}
