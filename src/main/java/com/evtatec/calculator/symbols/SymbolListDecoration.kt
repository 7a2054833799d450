/*
 * Draws a filled divider band under every symbol-list row and none under category headers.
 * getItemOffsets reserves space below each LIST_ITEM row, and onDraw paints a rectangle of the
 * given height into that space. Both identify rows by asking the adapter for the view type.
 */
package com.evtatec.calculator.symbols

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SymbolListDecoration(color: Int, private val height: Float) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        style = Paint.Style.FILL
        setColor(color)
    }

    /**
     * Paints below each visible LIST_ITEM child from its bottom edge down by height, across the
     * child's full width.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val size = parent.childCount
        if (size > 0) {
            var i = 0
            while (i < size) {
                var child = parent.getChildAt(i)
                val pos = parent.getChildAdapterPosition(child)
                // Children being removed or animated can report NO_POSITION and are skipped.
                if (pos != RecyclerView.NO_POSITION && parent.adapter?.getItemViewType(pos) == SymbolListAdapter.LIST_ITEM) {
                    c.drawRect(
                        child.left.toFloat(),
                        child.bottom.toFloat(),
                        child.right.toFloat(),
                        child.bottom.toFloat() + height,
                        paint
                    )
                }
                i++
            }
        }
    }

    /**
     * height is truncated here, so 2.7f reserves 2 pixels while onDraw paints a band 2.7 pixels
     * tall.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos != RecyclerView.NO_POSITION) {
            if (parent.adapter?.getItemViewType(pos) == SymbolListAdapter.LIST_ITEM) {
                outRect.set(0, 0, 0, height.toInt())
            } else {
                outRect.setEmpty()
            }
        } else {
            outRect.setEmpty()
        }
    }
}
