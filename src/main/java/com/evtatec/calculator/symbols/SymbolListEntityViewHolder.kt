/*
 * Provides the two row holders the symbol adapter chooses between. Each inflates its own layout
 * without attaching it to the parent and finds its TextView once. bind then fills that view from
 * the entity's resource.
 */
package com.evtatec.calculator.symbols

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.tutorial.R

sealed class SymbolListEntityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class CategoryViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.symbol_list_category, parent, false)
    ) {

        private val categoryLabel: TextView =
            itemView.findViewById(R.id.symbol_list_category_label)

        fun bind(entity: SymbolListEntity.Category) {
            categoryLabel.setText(entity.categoryLabelRes)
        }
    }

    class ListViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.symbol_list_items, parent, false)
    ) {

        private val symbolsLabel: TextView = itemView.findViewById(R.id.symbol_list_items)

        /**
         * Joins the array with SYMBOL_SEPARATION between entries only, so ["+", "-"] becomes "+",
         * then the separator, then "-". An empty array gives empty text.
         */
        fun bind(entity: SymbolListEntity.List) {
            val symbols = itemView.resources.getStringArray(entity.listRes)
            val symbolsLabelBuilder = StringBuilder()

            for (i in symbols.indices) {
                if (i > 0) {
                    symbolsLabelBuilder.append(SYMBOL_SEPARATION)
                }
                symbolsLabelBuilder.append(symbols[i])
            }
            symbolsLabel.text = symbolsLabelBuilder.toString()
        }

        companion object {
            private const val SYMBOL_SEPARATION = "        " //8 spaces

        }
    }
}
