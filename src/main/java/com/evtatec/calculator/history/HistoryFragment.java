/*
 * Shows the calculation history as a RecyclerView list and acts as the view for a History model
 * taken from the application, as well as the callback for the list adapter and the selection
 * action mode. onCreate casts the application to ImageStorage.Provider,
 * BackgroundTaskHandlerThread.Provider and HistoryDataProvider, and onHistoryItemOpened casts the
 * activity to IHistoryActionCallback. Model work such as reload, deletion, restore, purge and
 * timestamp updates goes through the background task thread. Model notifications arrive through
 * historyUpdated and historyEntryUpdated and are moved onto the UI thread with View.post.
 * Deletions stay pending while an undo snackbar is shown, and are purged when it is dismissed.
 */
package com.evtatec.calculator.history;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.evtatec.calculator.BackgroundTaskHandlerThread;
import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.calculator.util.ShareUtils;
import com.evtatec.iink.MimeType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements NavigationFragment.ScrollableNavigationFragment, History.View, HistoryAdapter.Callback,
                                                         SelectionMode.Callback
{
  public static final String TAG = "HistoryFragment";
  /**
   * Bundle key that records whether a selection action mode was active when state was saved.
   */
  private static final String SELECTION_MODE_KEY = "SELECTION_MODE";

  /**
   * The hosting activity must implement this, because onHistoryItemOpened casts requireActivity()
   * to it.
   */
  public interface IHistoryActionCallback
  {
    void openHistoryEntry(@NonNull Entry entry);
  }

  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;
  /**
   * Non-null only while the undo snackbar is showing; onDismissed resets it so that the next
   * deletion builds a new snackbar.
   */
  @Nullable
  private Snackbar mSnackbar;
  private History mHistory;
  private HistoryAdapter mHistoryAdapter;
  /**
   * Has the same lifetime as mSnackbar and is kept so that a later deletion can cancel and
   * reschedule the pending auto-dismiss.
   */
  @Nullable
  private Runnable mDismissSnackbarRunnable;
  private RecyclerView mHistoryList;
  private ItemTouchHelper mItemTouchHelper;
  /**
   * Non-null while the selection action mode is active; onDestroyActionMode clears it.
   */
  private SelectionMode mSelectionMode;

  @NonNull
  public static HistoryFragment newInstance()
  {
    return new HistoryFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // These casts throw ClassCastException if the application does not implement the provider
    // interfaces.
    final Application app = requireActivity().getApplication();
    final ImageStorage imageStorage = ((ImageStorage.Provider)app).getImageStorage();
    mBackgroundTaskHandlerThread = ((BackgroundTaskHandlerThread.Provider)app).getBackgroundTaskHandlerThread();
    final HistoryBundle historyBundle = ((HistoryDataProvider)app).getHistoryBundle();
    // Without a history bundle, mHistory and mHistoryAdapter stay null, and every later method
    // checks mHistory before using them.
    if (historyBundle != null)
    {
      mHistory = historyBundle.getHistory();
      mHistoryAdapter = new HistoryAdapter(imageStorage, this);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    final FragmentActivity activity = requireActivity();
    final View rootView = inflater.inflate(R.layout.history_layout, container, /* attachToRoot= */ false);
    if (mHistory != null)
    {
      mHistoryList = rootView.findViewById(R.id.history_list);
      mHistoryList.setAdapter(mHistoryAdapter);
      mHistoryList.addItemDecoration(new HistoryDividerDecoration(requireContext()));
      // Registration here is paired with unregisterView in onDestroyView, so the model only calls
      // back while a view exists.
      mHistory.registerView(this);
      // Handles swipe gestures on list rows through the adapter.
      mItemTouchHelper = new ItemTouchHelper(new HistoryItemTouchHelperCallback(activity, mHistoryAdapter));
      mItemTouchHelper.attachToRecyclerView(mHistoryList);
    }
    else
    {
      rootView.findViewById(R.id.history_empty_state).setVisibility(View.VISIBLE);
    }
    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    if (mHistory != null)
    {
      // A fresh view loads the entries off the UI thread. A recreated view only rebuilds the
      // action mode from the selection the model still holds, marked as not started by the user.
      if (savedInstanceState == null)
      {
        // Reload (restore) view state.
        mBackgroundTaskHandlerThread.executeAsync(mHistory::reload);
      }
      else
      {
        updateSelectionState(mHistory.isInSelectionMode(), mHistory.getSelectedCount());
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (mHistory != null)
    {
      // Each resume redraws the list from the model's current entries without asking for a scroll.
      historyUpdated(mHistory.getEntries(), /* mightNeedScroll = */ false);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putBoolean(SELECTION_MODE_KEY, mSelectionMode != null);
  }

  @Override
  public void onDestroyView()
  {
    if (mItemTouchHelper != null)
    {
      // Detaches the swipe helper before the RecyclerView it is bound to is destroyed.
      mItemTouchHelper.attachToRecyclerView(null);
    }
    if (mHistory != null)
    {
      mHistory.unregisterView(this);
    }
    super.onDestroyView();

  }

  @Override
  public void onDestroy()
  {
    if (mHistoryAdapter != null)
    {
      // Clears the adapter's callback so the adapter no longer refers to this destroyed fragment.
      mHistoryAdapter.setCallback(null);
    }
    mHistoryAdapter = null;
    super.onDestroy();
  }

  @Override
  public void scrollToTop()
  {
    if (mHistoryList != null)
    {
      mHistoryList.smoothScrollToPosition(0);
    }
  }

  @Override
  public void onHistoryItemOpened(@NonNull Entry entry, int position)
  {
    // Runs on the background thread, so the list can be touched only through the posted
    // scrollToTop.
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      // The fragment may have been detached before this task runs, so the activity is only used
      // while it is added.
      if (isAdded())
      {
        ((IHistoryActionCallback)requireActivity()).openHistoryEntry(entry);
      }
      // Update the entry timestamp to mark it as most recent.
      if (position > 1)
      {
        final List<Entry> entries = mHistory.getEntries();
        // Looks up the model's own instance with indexOf, then copies the new timestamp back onto
        // the entry that was passed in.
        final int i = entries.indexOf(entry);
        if (i >= 0)
        {
          final Entry e = entries.get(i);
          final long timestamp = mHistory.updateTimestamp(e);
          entry.setTimestamp(timestamp);
          // post the scrollToTop on the UI thread, knowing the entry is modified and will move to top at some point
          mHistoryList.post(this::scrollToTop);
        }
      }
    }, true);
  }

  @Override
  public void onHistoryItemShare(@NonNull Entry entry)
  {
    // The share URIs are built and handed to ShareUtils on the background thread.
    mBackgroundTaskHandlerThread.executeAsync((() -> share(entry, MimeType.PNG)));
  }

  @Override
  public void onHistoryDeletionRequested(@NonNull Entry entry)
  {
    // The deletion request is queued on the background thread, while the undo snackbar appears at
    // once on the UI thread.
    mBackgroundTaskHandlerThread.executeAsync(() -> mHistory.requestDeletion(entry, /* notifyView= */ true));
    showUndoSnackbar();
  }

  @Override
  public void onHistoryItemAdded(int historyIndex)
  {
    // Example with 10 items: index 9 is the last one and scrolls to 9, index 4 scrolls to 3, and
    // index 0 stays at 0 because of Math.max.
    final boolean atBottom = (historyIndex == mHistoryAdapter.getItemCount() - 1);
    // Unless the item is the last one, scroll to the item just before it.
    int position = atBottom ? historyIndex : Math.max(historyIndex - 1, 0);
    mHistoryList.smoothScrollToPosition(position);
  }

  @Override
  public void onHistorySelectionChanged(@NonNull Entry entry, int historyIndex)
  {
    // toggleSelection returns the new selected count. The adapter then redraws the selection from
    // the model, and the action mode is updated as a user-started change.
    final int selectedCount = mHistory.toggleSelection(entry);
    final boolean selectionMode = mHistory.isInSelectionMode();
    mHistoryAdapter.selectionChanged(mHistory);
    if (isAdded())
    {
      updateSelectionState(selectionMode, selectedCount, /* startedByUser = */ true);
    }
  }

  /**
   * Shares one snackbar across successive deletions. Every call restarts the auto-dismiss timer,
   * so the pending entries stay undoable until one full timeout after the latest deletion.
   */
  private void showUndoSnackbar()
  {
    if (isAdded())
    {
      final View rootView = getView();
      if (mSnackbar == null && rootView != null)
      {
        mSnackbar = Snackbar.make(rootView.findViewById(R.id.history_snackbar_coordinator), R.string.history_item_deleted,
                                  Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(R.string.history_undo, view -> {
          // The undo action is dismissing the snackbar triggering a callback which will purge the entry definitively.
          // Thus, let's reset the mItemTouchHelper to avoid restoring the thumbnail entry which will not longer be here.
          mItemTouchHelper.attachToRecyclerView(null);
          mItemTouchHelper.attachToRecyclerView(mHistoryList);
          mBackgroundTaskHandlerThread.executeAsync(() -> mHistory.restoreDeletedEntries());
        });
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
        {
          @Override
          public void onDismissed(Snackbar transientBottomBar, int event)
          {
            // Any dismissal (timeout, undo action or swipe) clears both fields and purges the
            // pending deletions.
            mSnackbar = null;
            mDismissSnackbarRunnable = null;
            mBackgroundTaskHandlerThread.executeAsync(() -> mHistory.purge());
            super.onDismissed(transientBottomBar, event);
          }
        });
        mSnackbar.show();
        // The stored runnable is what the background thread runs after the timeout to dismiss the
        // snackbar.
        mDismissSnackbarRunnable = mSnackbar::dismiss;
      }

      // Cancels the dismissal that is already scheduled, if any, before scheduling it again with a
      // fresh timeout.
      mBackgroundTaskHandlerThread.cancelDelayedRunnable(mDismissSnackbarRunnable);
      // The timeout comes from the application, which must be a CalculatorApplication.
      int timeout = ((CalculatorApplication)requireActivity().getApplication()).getUndoSnackbarDuration();
      mBackgroundTaskHandlerThread.executeDelayed(mDismissSnackbarRunnable, timeout);
    }
  }

  @Override
  public void historyEntryUpdated(@NonNull final String contentPackageName)
  {
    final View v = getView();
    if (v != null)
    {
      // The weak reference keeps the posted task from holding the fragment alive. The task checks
      // isAdded again because the fragment may be detached before it runs.
      final WeakReference<Fragment> fragmentRef = new WeakReference<>(this);
      v.post(() -> {
        HistoryFragment fragment = (HistoryFragment)fragmentRef.get();
        if (fragment != null && fragment.isAdded())
        {
          fragment.mHistoryAdapter.invalidateHistoryEntry(contentPackageName);
        }
      });
    }
  }

  @Override
  public void historyUpdated(@NonNull final List<Entry> entries, final boolean mightNeedScroll)
  {
    final View rootView = getView();
    if (rootView != null && isAdded())
    {
      // On the main thread the update is applied directly. From any other thread it is posted to
      // the root view so that it runs on the UI thread.
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        applyHistoryUpdate(entries, mightNeedScroll);
      }
      else
      {
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(this);
        rootView.post(() -> {
          HistoryFragment fragment = (HistoryFragment)fragmentRef.get();
          if (fragment != null && fragment.isAdded())
          {
            fragment.applyHistoryUpdate(entries, mightNeedScroll);
          }
        });
      }
    }
  }

  /**
   * Expects getView() to be non-null, which both callers in historyUpdated check first.
   */
  private void applyHistoryUpdate(@NonNull final List<Entry> entries, final boolean mightNeedScroll)
  {
    final boolean empty = entries.isEmpty();
    final View rootView = getView();
    // Exactly one of the empty-state view and the list is visible at a time.
    rootView.findViewById(R.id.history_empty_state).setVisibility(empty ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.history_list).setVisibility(empty ? View.GONE : View.VISIBLE);
    mHistoryAdapter.invalidateHistory(mHistory, mightNeedScroll);
    // Keeps the action mode in step with the model after each list refresh, as a change not
    // started by the user.
    updateSelectionState(mHistory.isInSelectionMode(), mHistory.getSelectedCount());
  }

  @Override
  public boolean onCreateSelectionMode(@NonNull SelectionMode selectionMode, @NonNull Menu menu)
  {
    selectionMode.getMenuInflater().inflate(R.menu.history_selection_menu, menu);
    return true;
  }


  @Override
  public boolean onPrepareSelectionMode(SelectionMode selectionMode, Menu menu)
  {
    // Delete and share are enabled only when at least one entry is selected.
    final boolean hasSelection = mHistory.getSelectedCount() > 0;
    final MenuItem deleteSelectedMenuItem = menu.findItem(R.id.history_delete_selection);
    deleteSelectedMenuItem.setEnabled(hasSelection);

    final MenuItem shareSelectedMenuItem = menu.findItem(R.id.history_share_selection);
    shareSelectedMenuItem.setEnabled(hasSelection);

    return true;
  }


  @Override
  public boolean onSelectionItemClicked(@NonNull SelectionMode selectionMode, @NonNull MenuItem item)
  {
    int id = item.getItemId();
    if (id == R.id.history_delete_selection)
    {
      deleteSelection();
    }
    else if (id == R.id.history_select_all)
    {
      selectAll();
    }
    else if (id == R.id.history_unselect_all)
    {
      unSelectAll();
    }
    else if (id == R.id.history_share_selection)
    {
      shareSelection(MimeType.PNG);
    }
    else
    {
      // Unknown menu ids return false, so the click is not consumed.
      return false;
    }
    return true;
  }

  @Override
  public void onDestroyActionMode(@NonNull SelectionMode selectionMode)
  {
    // Clearing the field lets updateSelectionState start a new mode later. The model's selection
    // is dismissed along with it.
    mSelectionMode = null;
    if (mHistory != null)
    {
      mHistory.dismissSelection();
    }
  }

  public void updateSelectionState(boolean mode, int selectedCount)
  {
    // Treats the change as restored state rather than user interaction.
    updateSelectionState(mode, selectedCount, /* startedByUser = */ false);
  }

  /**
   * Set the current selection UI state.
   * Activate, finish or update the current selection mode, if any.
   *
   * @param mode           The state of the selection mode: true means it should be active.
   * @param selectedCount  The count of selected entries, only use to set the selection ActionMode title content.
   * @param startedByUser  true if triggered directly by user interaction, false - for the restored state.
   */
  public void updateSelectionState(boolean mode, int selectedCount, boolean startedByUser)
  {
    if (isAdded())
    {
      // A mode is started only if none is active, and finished only if one is. mSelectionMode
      // itself is cleared in onDestroyActionMode, not here.
      if (mode && mSelectionMode == null)
      {
        Activity activity = requireActivity();
        mSelectionMode = SelectionMode.startSelectionMode(activity, R.layout.history_selection_mode_layout,
                                                          activity.findViewById(R.id.nav_appbar), startedByUser, this);
      }
      else if (!mode && mSelectionMode != null)
      {
        mSelectionMode.finish();
      }

      if (mSelectionMode != null)
      {
        mSelectionMode.invalidate();
        // selectedCount picks the plural form and also fills the format argument. For example, 3
        // selects the plural for 3 and inserts "3".
        mSelectionMode.setTitle(getResources().getQuantityString(R.plurals.history_selected_count, selectedCount, selectedCount));
      }
    }
  }

  private void deleteSelection()
  {
    // Nothing is deleted, and no undo snackbar is shown, when the selection is empty.
    if (mHistory != null && mHistory.getSelectedCount() > 0)
    {
      mBackgroundTaskHandlerThread.executeAsync(() -> mHistory.requestDeleteSelection());
      showUndoSnackbar();
    }
  }
  private void selectAll()
  {
    if (mHistory != null)
    {
      mHistory.selectAll();
    }
  }

  private void unSelectAll()
  {
    if (mHistory != null)
    {
      mHistory.unselectAll();
    }
  }

  private void shareSelection(@NonNull MimeType mimeType)
  {
    if (mHistory != null)
    {
      List<Entry> selection = mHistory.getSelection();
      if (!selection.isEmpty())
      {
        // Builds one export URI per selected entry, and all of them are shared together in a
        // single call.
        ArrayList<Uri> uris = new ArrayList<>();
        for (Entry entry : selection)
        {
          addContentPartToShare(entry.getId(), entry.getTimestamp(), mimeType, uris);
        }
        ShareUtils.shareContent(requireActivity(), uris, mimeType);
      }
    }
  }

  private void addContentPartToShare(@NonNull String contentPackageName, long timestamp, @NonNull MimeType mimeType,
                                     @NonNull List<Uri> uris)
  {
    // The export URI is keyed by the entry id, the mime type and the timestamp, so an entry that
    // gets a new timestamp yields a different URI.
    final Uri uri = ExportContentProvider.getUri(contentPackageName, mimeType, timestamp);
    uris.add(uri);
  }

  public void share(@NonNull Entry entry, @NonNull MimeType mimeType)
  {
    // A single-element list reuses the same sharing path as a multi-entry selection.
    ArrayList<Uri> uris = new ArrayList<>(1);
    addContentPartToShare(entry.getId(), entry.getTimestamp(), mimeType, uris);
    ShareUtils.shareContent(requireActivity(), uris, mimeType);
  }
}
