/*
 * Shows memory items in a RecyclerView from the adapter's own list. swapData replaces that list
 * wholesale and diffs old against new, so only changed rows are moved or rebound. A row's stable
 * id is its item's hashCode, which is its label's hash, so a row keeps its id across swaps while
 * its label stays the same. The adapter is also the listener for its view holders, and it forwards
 * taps and long presses to one outer listener set through setListener.
 */
package com.evtatec.calculator.memory;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MemoryAdapter extends RecyclerView.Adapter<MemoryViewHolder> implements Memory.MemoryListener {

    private final List<MemoryItem> mMemoryItems;
    private Memory.MemoryListener mListener;

    public MemoryAdapter() {
        mMemoryItems = new ArrayList<>();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        synchronized (mMemoryItems) {
            return mMemoryItems.get(position).hashCode();
        }
    }

    @Override
    public MemoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemoryViewHolder(parent, this);
    }

    @Override
    public void onBindViewHolder(MemoryViewHolder holder, int position) {
        final MemoryItem memoryItem;

        synchronized (mMemoryItems) {
            memoryItem = mMemoryItems.get(position);
        }

        holder.bind(memoryItem);
    }

    @Override
    public int getItemCount() {
        synchronized (mMemoryItems) {
            return mMemoryItems.size();
        }
    }

    public void swapData(List<MemoryItem> memoryItems) {
        final DiffUtil.DiffResult diffResult;
        synchronized (mMemoryItems) {
            // The diff must run before clear(). The callback holds mMemoryItems itself as the old
            // list, so clearing first would compare an empty list against the new one.
            diffResult = DiffUtil.calculateDiff(new MemoryDiffUtilCallback(mMemoryItems, memoryItems));
            mMemoryItems.clear();
            // References are copied into the adapter's own list, so later changes to the caller's
            // list change no rows until the next swap.
            mMemoryItems.addAll(memoryItems);
        }
        // Updates are dispatched outside the lock and after the list holds the new data, so they
        // match what getItemCount and onBindViewHolder now return.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onMemorySelected(MemoryItem item, View v) {
        Memory.MemoryListener listener;
        synchronized (this) {
            // The listener is read under the lock and called outside it, so the outer callback
            // runs without holding the adapter's lock.
            listener = mListener;
        }
        if (listener != null) {
            listener.onMemorySelected(item, v);
        }
    }

    @Override
    public void onMemoryDragged(MemoryItem item, View v) {
        Memory.MemoryListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onMemoryDragged(item, v);
        }
    }

    public void setListener(Memory.MemoryListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    /**
     * Items match by label. Contents are the same while latex and selection are, so a row is
     * rebound when either changes under the same label.
     */
    static class MemoryDiffUtilCallback extends DiffUtil.Callback {

        private final List<MemoryItem> mOldItems;
        private final List<MemoryItem> mNewItems;

        MemoryDiffUtilCallback(List<MemoryItem> oldItems, List<MemoryItem> newItems) {
            mOldItems = oldItems;
            mNewItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return mOldItems.size();
        }

        @Override
        public int getNewListSize() {
            return mNewItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldItems.get(oldItemPosition).equals(mNewItems.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            MemoryItem oldItem = mOldItems.get(oldItemPosition);
            MemoryItem newItem = mNewItems.get(newItemPosition);
            return oldItem.selected == newItem.selected && Objects.equals(oldItem.latex, newItem.latex);
        }
    }
}
