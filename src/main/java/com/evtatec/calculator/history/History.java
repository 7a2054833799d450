/*
 * Keeps history entries in memory, mirrors them to a HistoryStorage and pushes copies of the list
 * to at most one registered View. Deletion takes two steps: entries first move to a pending list
 * with their toBeRemoved flag set, then purge deletes their stored data or restoreDeletedEntries
 * puts them back. A size limit trims entries after reload and after each addition. Selection is
 * held both on each Entry and in a separate selected list that the selection methods keep in step.
 * Every non-private method takes the instance lock.
 */
package com.evtatec.calculator.history;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class History {

  private final HistoryStorage mHistoryStorage;
  private final int mSizeLimit;

  private boolean mIsInSelectionMode = false;
  private List<Entry> mEntries;
  private final List<Entry> mSelected = new ArrayList<>();

  private final List<Entry> mPendingDelete = new ArrayList<>();

  private View mHistoryView;

  public History(HistoryStorage storage, int sizeLimit) {
    mHistoryStorage = storage;
    mSizeLimit = sizeLimit;
    // The constructor loads entries without applying the size limit; only reload and addToHistory
    // enforce it.
    mEntries = mHistoryStorage.deserializeHistory();
  }

  synchronized void registerView(View view) {
    mHistoryView = view;
  }

  /**
   * Only the view that is currently registered can clear itself, so a stale view cannot unregister
   * a newer one.
   */
  synchronized void unregisterView(View view) {
    if (mHistoryView == view) {
      mHistoryView = null;
    }
  }

  public synchronized void reload() {
    List<Entry> entriesToRemove = new ArrayList<>();
    final List<Entry> diskEntries = mHistoryStorage.deserializeHistory();
    for (Entry diskEntry : diskEntries) {
      // Entries still flagged toBeRemoved on disk are dropped from the list, and their stored data
      // is deleted after the view update.
      if (diskEntry.getToBeRemoved()) {
        entriesToRemove.add(diskEntry);
      }
      // Copies the selection state from the equal entry in mSelected onto the loaded entry, so
      // checked rows stay checked after the list is replaced.
      if (mSelected.contains(diskEntry)) {
        final Entry selection = mSelected.get(mSelected.indexOf(diskEntry));
        final Entry.SelectionState selectionState = selection.getSelectionState();
        diskEntry.setSelectionState(selectionState);
      }
    }
    mEntries = diskEntries;
    mEntries.removeAll(entriesToRemove);
    final List<Entry> removedByLimit = processHistorySizeLimit();
    entriesToRemove.addAll(removedByLimit);
    notifyView();
    // I/O intensive, perform the HDD operations after updating the UI
    for (Entry entryToDelete : entriesToRemove) {
      mHistoryStorage.deleteEntry(entryToDelete.getId());
    }
    if (!mEntries.isEmpty()) {
      save();
    }
  }

  /**
   * Shrink out of limit entries.
   *
   * @return The removed entries
   */
  private synchronized List<Entry> processHistorySizeLimit() {
    final int nbEntries = mEntries.size();
    // For example, 12 entries with a limit of 10 give nbToRemove 2. The loop runs for 1 and 0 and
    // stops at -1, so exactly two entries go. A zero or negative count changes nothing.
    int nbToRemove = nbEntries - mSizeLimit;
    List<Entry> removedEntries = new ArrayList<>(Math.max(0, nbToRemove));
    if (nbToRemove > 0) {
      final List<Entry> sortedEntries = new ArrayList<>(mEntries);
      // The sorted copy uses Entry's natural ordering and each round takes element 0, while
      // mEntries keeps its own order.
      Collections.sort(sortedEntries);
      //Remove oldest entries
      while (--nbToRemove >= 0) {
        //Remove to pending removal
        final Entry oldest = sortedEntries.get(0);
        // Passing false stops requestDeletion from saving or notifying inside the loop; the
        // callers do both once afterwards.
        requestDeletion(oldest, false);
        removedEntries.add(oldest);
        sortedEntries.remove(oldest);
      }
    }
    return removedEntries;
  }

  public synchronized void addToHistory(String id, String latex, boolean status) {
    final long timestamp = mHistoryStorage.getTime();
    mEntries.add(new Entry(id, timestamp, status, latex));
    final List<Entry> removedByLimit = processHistorySizeLimit();
    notifyView(true);
    // I/O intensive, perform the HDD operations after updating the UI
    if (removedByLimit.isEmpty()) {
      save();
    } else {
      purge();
    }
  }

  public synchronized long updateTimestamp(Entry entry) {
    final long timestamp = mHistoryStorage.getTime();
    entry.setTimestamp(timestamp);
    save();
    notifyView(true);
    return timestamp;
  }

  private void save() {
    mHistoryStorage.serializeHistory(this);
  }

  synchronized void restoreDeletedEntries() {
    // Restored entries are appended at the end, and their cleared toBeRemoved flag lets the next
    // save keep them.
    mEntries.addAll(mPendingDelete);
    notifyView(true);
    for (Entry pending : mPendingDelete) {
      pending.setToBeRemoved(false);
    }
    mPendingDelete.clear();
    save();
  }

  /**
   * The entry leaves the visible list but stays in mPendingDelete until purge or
   * restoreDeletedEntries.
   */
  synchronized void requestDeletion(Entry entryToRemove, boolean notifyView) {
    mEntries.remove(entryToRemove);
    mPendingDelete.add(entryToRemove);
    entryToRemove.setSelectionState(Entry.SelectionState.DESELECTED);
    mSelected.remove(entryToRemove);
    entryToRemove.setToBeRemoved(true);
    if (notifyView) {
      save();
      notifyView(true);
    }
  }

  synchronized void purge() {
    Iterator<Entry> iterator = mPendingDelete.iterator();
    while (iterator.hasNext()) {
      final Entry entryToDelete = iterator.next();
      mEntries.remove(entryToDelete);
      mSelected.remove(entryToDelete);
      mHistoryStorage.deleteEntry(entryToDelete.getId());
      iterator.remove();
    }
    save();
  }

  synchronized int toggleSelection(Entry entry) {
    // The entry must be in mEntries, since indexOf gives -1 otherwise and get(-1) throws. If the
    // entry's flag and list membership disagree, nothing changes. Only dismissSelection leaves
    // selection mode.
    final int position = mEntries.indexOf(entry);
    entry = mEntries.get(position);
    if (entry.isSelected() && mSelected.contains(entry)) {
      entry.setSelectionState(Entry.SelectionState.DESELECTED);
      mSelected.remove(entry);
    } else if (!entry.isSelected() && !mSelected.contains(entry)) {
      entry.setSelectionState(Entry.SelectionState.SELECTED);
      mSelected.add(entry);
      mIsInSelectionMode = true;
    }
    return mSelected.size();
  }

  synchronized void requestDeleteSelection() {
    mEntries.removeAll(mSelected);
    mPendingDelete.addAll(mSelected);
    updateAllEntriesSelectionState(Entry.SelectionState.DESELECTED);
    for (Entry entryToRemove : mSelected) {
      entryToRemove.setToBeRemoved(true);
    }
    mSelected.clear();
    notifyView(true);
    save();
  }

  public synchronized void dismissSelection() {
    updateAllEntriesSelectionState(Entry.SelectionState.NOT_SELECTABLE);
    mSelected.clear();
    mIsInSelectionMode = false;
    notifyView();
  }

  synchronized void selectAll() {
    for (Entry update : mEntries) {
      update.setSelectionState(Entry.SelectionState.SELECTED);
      mSelected.clear();
      mSelected.addAll(mEntries);
    }
    notifyView();
  }

  synchronized void unselectAll() {
    updateAllEntriesSelectionState(Entry.SelectionState.DESELECTED);
    mSelected.clear();
    notifyView();
  }

  /**
   * Only entries in mSelected are updated, so unselected entries keep their state. The equal
   * instance in mEntries is set as well.
   */
  private void updateAllEntriesSelectionState(@NonNull Entry.SelectionState state) {
    for (Entry update : mSelected) {
      update.setSelectionState(state);
      // also update same entries in unfiltered list to keep unfiltered list up to date
      if (mEntries.contains(update)) {
        final Entry entry = mEntries.get(mEntries.indexOf(update));
        entry.setSelectionState(state);
      }
    }
  }

  synchronized boolean isInSelectionMode() {
    return mIsInSelectionMode;
  }

  synchronized int getSelectedCount() {
    return mSelected.size();
  }

  public synchronized List<Entry> getSelection() {
    return new ArrayList<>(mSelected);
  }

  public void clearAll() {
    synchronized (this) {
      List<Entry> toDelete = new ArrayList<>(mEntries);
      // Entries waiting for an undo go with the rest, files included.
      toDelete.addAll(mPendingDelete);
      mEntries.clear();
      mPendingDelete.clear();
      mSelected.clear();
      mIsInSelectionMode = false;

      notifyView();
      // I/O intensive, perform the HDD operations after updating the UI
      for (Entry entryToDelete : toDelete) {
        mHistoryStorage.deleteEntry(entryToDelete.getId());
      }
      save();
    }
  }

  private void notifyView() {
    notifyView(false);
  }

  private synchronized void notifyView(boolean requestScroll) {
    if (mHistoryView != null) {
      mHistoryView.historyUpdated(getEntries(), requestScroll);
    }
  }

  public synchronized void invalidate(final String entryId) {
    if (mHistoryView != null) {
      mHistoryView.historyEntryUpdated(entryId);
    }
  }

  public synchronized List<Entry> getEntries() {
    return new ArrayList<>(mEntries);
  }

  public synchronized Entry getEntryFromLatex(String latex) {
    // TextUtils.equals treats two nulls as equal. The first match wins, and null is returned when
    // nothing matches.
    for (Entry entry : mEntries) {
      if (TextUtils.equals(entry.getLatex(), latex)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * @return true if the given entry is the most recent entry, false otherwise
   */
  public synchronized boolean isMostRecent(Entry entry) {
    for (Entry other : mEntries) {
      // Ties count as most recent, and an empty list gives true.
      if (other.getTimestamp() > entry.getTimestamp()) {
        return false;
      }
    }
    return true;
  }

  interface View {
    void historyUpdated(List<Entry> entries, boolean smooth);

    void historyEntryUpdated(final String entryId);
  }
}
