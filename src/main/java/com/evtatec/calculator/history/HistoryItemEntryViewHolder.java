package com.evtatec.calculator.history;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;
import com.evtatec.calculator.util.ImageStorage;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Row of the history list: shows the timestamp, id and thumbnail, and sends clicks, long clicks,
 * selection, share and deletion to a listener.
 */
class HistoryItemEntryViewHolder extends RecyclerView.ViewHolder
{
  private final ImageView mThumbnail;
  private final TextView mEntryId;
  private final TextView mHistoryDate;
  private final CheckBox mSelectionIndicator;

  interface HistoryItemListener
  {
    void onHistoryItemOpened(Entry entry, int historyIndex);
    void onHistoryItemShare(Entry entry);
    void onHistoryDeletionRequested(Entry entry);
    void onHistorySelectionChanged(Entry entry, int historyIndex);
  }

  private Entry mEntry;
  /**
   * Held weakly so a row that is still referenced does not keep the listener alive.
   */
  private final WeakReference<HistoryItemListener> mListener;


  HistoryItemEntryViewHolder(ViewGroup parent, HistoryItemListener listener)
  {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_layout, parent, false));
    mListener = new WeakReference<>(listener);
    mThumbnail = itemView.findViewById(R.id.history_thumbnail);
    mHistoryDate = itemView.findViewById(R.id.history_timestamp);
    mEntryId = itemView.findViewById(R.id.history_item_id);
    mSelectionIndicator = itemView.findViewById(R.id.history_entry_selection_indicator);
  }

  void bind(@NonNull HistoryEntryItem historyEntryItem, @NonNull ImageStorage imageStorage, boolean forceBind)
  {
    mEntry = historyEntryItem.get();
    Entry.SelectionState selectionState = mEntry.getSelectionState();
    boolean selected = mEntry.isSelected();
    if (selectionState != Entry.SelectionState.NOT_SELECTABLE)
    {
      // The listener is removed before setChecked so binding a recycled row does not report a
      // selection change as if the user made it.
      mSelectionIndicator.setOnCheckedChangeListener(null);
      mSelectionIndicator.setVisibility(View.VISIBLE);
      mSelectionIndicator.setChecked(selected);
      mSelectionIndicator.setOnCheckedChangeListener((v, inSelection) -> toggleSelectionState(v));
      // While selectable, a tap toggles selection instead of opening the entry.
      itemView.setOnClickListener(this::toggleSelectionState);
    }
    else
    {
      mSelectionIndicator.setOnCheckedChangeListener(null);
      mSelectionIndicator.setVisibility(View.INVISIBLE);
      itemView.setOnClickListener(this::onItemClicked);
    }
    itemView.setSelected(selected);

    // Stores the timestamp on the view so code that only has the view can read the entry time.
    itemView.setTag(R.id.history_item_timestamp_tag, mEntry.getTimestamp());
    itemView.setOnLongClickListener(this::onItemLongClicked);
    // Text and thumbnail are only refreshed on a forced bind; otherwise only the selection state
    // is updated.
    if (forceBind)
    {
      if (mHistoryDate != null)
      {
        // Fixed US locale and pattern, for example "2020/01/31 14:05" whatever the device
        // language.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        mHistoryDate.setText(dateFormat.format(mEntry.getTimestamp()));
      }
      if (mEntryId != null)
      {
        mEntryId.setText(mEntry.getId());
      }

      imageStorage.requestThumbnail(itemView.getContext(), mEntry.getId(), this::onThumbnailAvailable);
    }
  }

  private void onThumbnailAvailable(@NonNull final String contentPackageName, @Nullable final Bitmap thumbnail)
  {
    // if view is recycled and used for another entry in the meantime, we won't attempt to bind the new thumbnail
    // do not hold an hard reference on ourself
    final WeakReference<HistoryItemEntryViewHolder> selfRef = new WeakReference<>(this);
    mThumbnail.post(() -> {
      HistoryItemEntryViewHolder holder = selfRef.get();
      if (holder == null)
      {
        return;
      }

      String entryId = null;
      Entry entry = holder.mEntry;
      if (entry != null)
      {
        entryId = entry.getId();
      }

      // The thumbnail is only shown if this holder still shows the same entry; a recycled row
      // keeps its new content.
      if (contentPackageName.equals(entryId))
      {
        holder.bindThumbnailCopy(thumbnail);
      }
    });
  }

  private void bindThumbnailCopy(@Nullable Bitmap thumbnail)
  {
    // Do not directly use thumbnail bitmap as is, but copy it:
    // during scroll, the bind may be requested, then the lookup in cache may return the bitmap corresponding to requested content
    // packageName. Once resolved, the requested (bitmap, contentPackageName) pair may have in fact changed in the meantime!
    // So the passed value may be different than what is now the "actual" bitmap corresponding to packageName!!! It would have been
    // recycled if no longer in cache: use after recycle exception.
    if (thumbnail == null)
    {
      mThumbnail.setImageDrawable(null);
    }
    else
    {
      // A recycled bitmap can no longer be copied or drawn.
      if (!thumbnail.isRecycled())
      {
        BitmapDrawable newDrawable = new BitmapDrawable(itemView.getResources(), thumbnail.copy(thumbnail.getConfig(), false));
        mThumbnail.setImageDrawable(newDrawable);
      }
      // else don't do anything, the bitmap is outdated
    }
  }

  private boolean onItemLongClicked(View v)
  {
    toggleSelectionState(v);
    // Returning true consumes the long click so the normal click does not also fire.
    return true;
  }

  private void onItemClicked(View view)
  {
    HistoryItemListener listener = mListener.get();
    if (listener != null)
    {
      // getAdapterPosition() returns NO_POSITION (-1) when the row is no longer bound to an
      // adapter position.
      listener.onHistoryItemOpened(mEntry, getAdapterPosition());
    }
  }

  void onItemDeletionRequested()
  {
    HistoryItemListener listener = mListener.get();
    if (listener != null)
    {
      listener.onHistoryDeletionRequested(mEntry);
    }
  }

  public void onItemShared()
  {
    HistoryItemListener listener = mListener.get();
    if (listener != null)
    {
      listener.onHistoryItemShare(mEntry);
    }
  }

  private void toggleSelectionState(View v)
  {

    HistoryItemListener listener = mListener.get();
    if (listener != null)
    {
      listener.onHistorySelectionChanged(mEntry, getAdapterPosition());
    }
  }
}
