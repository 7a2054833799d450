/*
 * Binds one memory row: the label text, the latex attached as a tag on the label view, and the
 * activated state taken from the item's selection. Taps and long presses go to a listener held
 * through a WeakReference, so once that listener is collected the gestures do nothing.
 */
package com.evtatec.calculator.memory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

import java.lang.ref.WeakReference;

class MemoryViewHolder extends RecyclerView.ViewHolder {
    private final TextView mLabel;
    private final WeakReference<Memory.MemoryListener> mListener;
    private MemoryItem mItem;

    MemoryViewHolder(ViewGroup viewGroup, Memory.MemoryListener listener) {
        super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.memory_item_layout, viewGroup, false));
        mLabel = itemView.findViewById(R.id.memory_item_label);
        mListener = new WeakReference<>(listener);
    }

    void bind(MemoryItem item) {
        mItem = item;
        mLabel.setText(item.label);
        mLabel.setTag(R.id.memory_item_latex_data, item.latex);
        mLabel.requestLayout();
        itemView.setActivated(item.selected);
        // Listeners are set again on every bind because recycled holders switch items; the
        // handlers read mItem when they fire.
        itemView.setOnLongClickListener(this::onItemLongClicked);
        itemView.setOnClickListener(this::onItemClicked);
    }

    private void onItemClicked(View view) {
        final Memory.MemoryListener listener = mListener.get();
        if (listener != null) {
            listener.onMemorySelected(mItem, itemView);
        }
    }

    private boolean onItemLongClicked(View view) {
        final Memory.MemoryListener listener = mListener.get();
        if (listener != null) {
            listener.onMemoryDragged(mItem, view);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
