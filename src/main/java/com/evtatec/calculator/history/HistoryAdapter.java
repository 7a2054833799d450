/*
 * Turns a History into RecyclerView rows and relays row events to one Callback. invalidateHistory
 * builds a new item list with HistorySorterKt, diffs it against the current model under the
 * adapter lock and swaps the model. It then dispatches the changes either straight to the adapter
 * or through its own ListUpdateCallback methods. When partial rebind is chosen, changed entry rows
 * get SELECTION_TOGGLE_PAYLOAD, so the view holder updates only the selection. View holders report
 * taps here, and they are forwarded while mCallback is set.
 */
package com.evtatec.calculator.history;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.util.ImageStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HistoryItemEntryViewHolder.HistoryItemListener, ListUpdateCallback {

  private boolean mInSelectionMode = false;
  private final List<HistoryItem> mAdapterModel = new ArrayList<>();
  private Callback mCallback;
  private final ImageStorage mImageStorage;
  /**
   * Compared by identity in onBindViewHolder; when it is in the payload list, the entry view
   * holder skips a full bind.
   */
  static final Object SELECTION_TOGGLE_PAYLOAD = new Object();

  HistoryAdapter(ImageStorage imageStorage, Callback callback) {
    mCallback = callback;
    mImageStorage = imageStorage;
    // Stable ids come from each item's getId, so RecyclerView can match row views across model
    // swaps.
    setHasStableIds(true);
  }

  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  /**
   * A linear scan notifies only the first entry row with this id. The index counts date rows too,
   * so it matches adapter positions. An unknown id does nothing.
   */
  void invalidateHistoryEntry(String id) {
    int index = 0;
    for (HistoryItem historyItem : mAdapterModel) {
      if (historyItem instanceof HistoryEntryItem) {
        HistoryEntryItem item = (HistoryEntryItem) historyItem;
        if (item.get().getId().equals(id)) {
          notifyItemChanged(index);
          break;
        }
      }
      ++index;
    }
  }

  void invalidateHistory(@NonNull History model, boolean requestScroll) {
    final boolean inSelectionMode = model.isInSelectionMode();
    // Entering or leaving selection mode changes the state of every row, so the diff then uses the
    // partial-rebind payload.
    boolean mightNeedFullRebind = mInSelectionMode != inSelectionMode;
    mInSelectionMode = inSelectionMode;
    List<HistoryItem> newItems = HistorySorterKt.getChronologicallySortedList(model.getEntries(), System.currentTimeMillis(), mInSelectionMode);
    // Protect the adapter model accesses, under the adapter's lock as its readers do
    final DiffUtil.DiffResult result;
    synchronized (this) {
      // The callback reads mAdapterModel as the old list, so the diff must finish before the model
      // is cleared.
      DiffUtilCallback diffUtilCallback = new DiffUtilCallback(mAdapterModel, newItems, mightNeedFullRebind || mInSelectionMode);
      result = DiffUtil.calculateDiff(diffUtilCallback);
      mAdapterModel.clear();
      mAdapterModel.addAll(newItems);
    }
    // Dispatching through the ListUpdateCallback reports insertions to the callback through onHistoryItemAdded
    if (requestScroll) {
      result.dispatchUpdatesTo((ListUpdateCallback) this);
    } else {
      result.dispatchUpdatesTo((RecyclerView.Adapter<?>) this);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case HistoryItem.HISTORY_ENTRY_VIEW_TYPE:
        return new HistoryItemEntryViewHolder(parent, this);
      case HistoryItem.DATE_VIEW_TYPE:
        return new DateItemViewHolder(parent);
      default:
        // Only the entry and date view types are handled; any other type throws.
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // An empty payload list makes forceBind true, which gives a full bind.
    onBindViewHolder(holder, position, Collections.emptyList());
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
    HistoryItem item;
    // This locks the adapter, as invalidateHistory does while it replaces the model.
    synchronized (this) {
      item = mAdapterModel.get(position);
    }
    if (holder instanceof DateItemViewHolder) {
      ((DateItemViewHolder) holder).bind((HistoryDateItem) item);
    } else if (holder instanceof HistoryItemEntryViewHolder) {
      HistoryItemEntryViewHolder viewHolder = (HistoryItemEntryViewHolder) holder;
      HistoryEntryItem entryItem = (HistoryEntryItem) item;
      // A SELECTION_TOGGLE_PAYLOAD updates only the selection state for that bind.
      boolean forceBind = !payloads.contains(SELECTION_TOGGLE_PAYLOAD);
      viewHolder.bind(entryItem, mImageStorage, forceBind);
    }
  }

  @Override
  public synchronized long getItemId(int position) {
    // Positions outside the model fall back to the base adapter, which returns RecyclerView.NO_ID.
    if (position >= 0 && position < mAdapterModel.size()) {
      return mAdapterModel.get(position).getId();
    }
    return super.getItemId(position);
  }

  @Override
  public synchronized int getItemViewType(int position) {
    return mAdapterModel.get(position).getType();
  }

  @Override
  public synchronized int getItemCount() {
    return mAdapterModel.size();
  }

  public void selectionChanged(@NonNull History model) {
    // Selection changes are applied without a scroll request, so onHistoryItemAdded is not called.
    invalidateHistory(model, false);
  }

  @Override
  public void onHistoryItemOpened(@NonNull Entry entry, int position) {
    if (mCallback != null) {
      mCallback.onHistoryItemOpened(entry, position);
    }
  }

  @Override
  public void onHistoryItemShare(@NonNull Entry entry) {
    if (mCallback != null) {
      mCallback.onHistoryItemShare(entry);
    }
  }

  @Override
  public void onHistoryDeletionRequested(@NonNull Entry entry) {
    if (mCallback != null) {
      mCallback.onHistoryDeletionRequested(entry);
    }
  }

  @Override
  public void onHistorySelectionChanged(@NonNull Entry entry, int position) {
    if (mCallback != null) {
      mCallback.onHistorySelectionChanged(entry, position);
    }
  }

  @Override
  public void onChanged(int position, int count, Object payload) {
    notifyItemRangeChanged(position, count, payload);
  }

  @Override
  public void onInserted(int position, int count) {
    notifyItemRangeInserted(position, count);
    if (mCallback != null) {
      mCallback.onHistoryItemAdded(position);
    }
  }

  @Override
  public void onMoved(int fromPosition, int toPosition) {
    notifyItemMoved(fromPosition, toPosition);
  }

  @Override
  public void onRemoved(int position, int count) {
    notifyItemRangeRemoved(position, count);
  }

  public interface Callback {
    void onHistoryItemAdded(int position);

    void onHistoryItemOpened(@NonNull Entry entry, int position);

    void onHistoryItemShare(@NonNull Entry entry);

    void onHistoryDeletionRequested(@NonNull Entry entry);

    void onHistorySelectionChanged(@NonNull Entry entry, int position);
  }

  static class DiffUtilCallback extends DiffUtil.Callback {

    private final List<HistoryItem> mOldItems;
    private final List<HistoryItem> mNewItems;
    private final boolean mUsePartialRebind;

    DiffUtilCallback(@NonNull List<HistoryItem> oldItems, @NonNull List<HistoryItem> newItems, boolean usePartialRebind) {
      this.mOldItems = oldItems;
      this.mNewItems = newItems;
      this.mUsePartialRebind = usePartialRebind;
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
      // Identity rests on HistoryItem.equals; pairs that match are then checked by
      // areContentsTheSame.
      return mOldItems.get(oldItemPosition).equals(mNewItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // Only selection state is compared, and only when both items are entry rows. Date rows,
      // mixed pairs and entries that differ in other fields all count as unchanged.
      boolean equal = true;
      if (mOldItems.get(oldItemPosition).getType() == HistoryItem.HISTORY_ENTRY_VIEW_TYPE && mNewItems.get(newItemPosition).getType() == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
        Entry.SelectionState selectionStateOld = ((Entry) mOldItems.get(oldItemPosition).get()).getSelectionState();
        Entry.SelectionState selectionStateNew = ((Entry) mNewItems.get(newItemPosition).get()).getSelectionState();
        if (selectionStateNew != selectionStateOld) {
          equal = false;
        }
      }
      return equal;
    }


    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
      // With partial rebind, every changed row gets the toggle payload; otherwise the base
      // callback returns null and the row is fully rebound.
      return (mUsePartialRebind ? SELECTION_TOGGLE_PAYLOAD : super.getChangePayload(oldItemPosition, newItemPosition));
    }
  }
}
