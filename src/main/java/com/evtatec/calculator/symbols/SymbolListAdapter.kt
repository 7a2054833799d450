/*
 * Feeds a RecyclerView a fixed, ordered table of symbol categories, each followed by its symbol
 * list. getItemViewType maps each entity to CATEGORY or LIST_ITEM. onCreateViewHolder builds the
 * matching holder, and onBindViewHolder casts the entity at that position to the type the holder
 * expects. The LIST_ITEM constant is also read by SymbolListDecoration to decide which rows get a
 * divider.
 */
package com.evtatec.calculator.symbols

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.tutorial.R

class SymbolListAdapter : RecyclerView.Adapter<SymbolListEntityViewHolder>() {

    /**
     * Adapter positions are indexes into this array, and header and list entries alternate, so
     * even positions are headers.
     */
    private val symbolList: Array<SymbolListEntity> = arrayOf(
        SymbolListEntity.Category(R.string.symbols_basic_operation_category),
        SymbolListEntity.List(R.array.symbols_basic_operation_list),
        SymbolListEntity.Category(R.string.symbols_power_roots_category),
        SymbolListEntity.List(R.array.symbols_power_roots_list),
        SymbolListEntity.Category(R.string.symbols_misc_category),
        SymbolListEntity.List(R.array.symbols_misc_list),
        SymbolListEntity.Category(R.string.symbols_brackets_category),
        SymbolListEntity.List(R.array.symbols_brackets_list),
        SymbolListEntity.Category(R.string.symbols_trigonometry_category),
        SymbolListEntity.List(R.array.symbols_trigonometry_list),
        SymbolListEntity.Category(R.string.symbols_inverse_trigonometry_category),
        SymbolListEntity.List(R.array.symbols_inverse_trigonometry_list),
        SymbolListEntity.Category(R.string.symbols_logarithms_category),
        SymbolListEntity.List(R.array.symbols_logarithms_list),
        SymbolListEntity.Category(R.string.symbols_constants_category),
        SymbolListEntity.List(R.array.symbols_constants_list)
    )

    /**
     * Stable ids come from getItemId below, which uses the entity's data class hashCode, and that
     * hashCode depends only on the single resource id it holds.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * viewType always comes from getItemViewType, so the else branch throws only on a value this
     * adapter never returns.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        CATEGORY -> {
            SymbolListEntityViewHolder.CategoryViewHolder(
                parent
            )
        }
        LIST_ITEM -> {
            SymbolListEntityViewHolder.ListViewHolder(
                parent
            )
        }
        else -> throw IllegalArgumentException()
    }

    /**
     * The casts cannot fail, because the holder type was chosen from the entity at this same
     * position.
     */
    override fun onBindViewHolder(holder: SymbolListEntityViewHolder, position: Int) {
        val entity = symbolList[position]

        when (holder) {
            is SymbolListEntityViewHolder.CategoryViewHolder -> {
                holder.bind(entity as SymbolListEntity.Category)
            }
            is SymbolListEntityViewHolder.ListViewHolder -> {
                holder.bind(entity as SymbolListEntity.List)
            }
        }
    }

    /**
     * Exhaustive over the sealed class, so no else branch is needed.
     */
    override fun getItemViewType(position: Int): Int =
        when (symbolList[position]) {
            is SymbolListEntity.Category -> CATEGORY
            is SymbolListEntity.List -> LIST_ITEM
        }

    override fun getItemId(position: Int): Long = symbolList[position].hashCode().toLong()

    override fun getItemCount(): Int = symbolList.size

    companion object {
        /**
         * Shared with SymbolListDecoration, which compares view types against LIST_ITEM.
         */
        const val CATEGORY = 0
        const val LIST_ITEM = 1
    }
}
