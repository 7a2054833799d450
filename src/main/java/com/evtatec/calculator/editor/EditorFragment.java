/*
 * Hosts a handwriting editor view in a fragment and connects it to a view model that owns the
 * Editor, to injected settings and to a host callback. onCreate reads the stylesheet and editor
 * path from the arguments. onCreateView builds the view and input controller, and
 * onActivityCreated loads the editor on a background thread. The view model reports back through
 * onEditorReady, which moves to the UI thread to bind the editor, renderer, margins and input.
 * Between onStart and onStop the fragment listens to settings and editor events, and mStateBundle
 * carries a settings snapshot across the stopped period.
 */
package com.evtatec.calculator.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.evtatec.calculator.BackgroundTaskHandlerThread;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.IEditorListener;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ContentBlockKtxKt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.iink.uireferenceimplementation.EditorView;
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider;
import com.evtatec.iink.uireferenceimplementation.IInputControllerListener;
import com.evtatec.iink.uireferenceimplementation.InputController;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.support.AndroidSupportInjection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

public class EditorFragment extends Fragment implements
    SharedPreferences.OnSharedPreferenceChangeListener, IInputControllerListener, IEditorListener {
  public static final String TAG = "EditorFragment";

  private static final String EDITOR_PATH_ARG = "EDITOR_PATH";
  private static final String STYLESHEET_ARG = "STYLESHEET";

  /**
   * Implemented by the host. onEditorReady runs after the editor is bound, and
   * onEditorContentChanged runs after state updates and part changes. onAutoCalculateChanged runs
   * after the setting is applied, and the result of onDragAndDropRequested becomes the result of a
   * long press.
   */
  public interface EditorCallback {
    boolean onDragAndDropRequested(float hitX, float hitY);
    void onEditorContentChanged();
    void onEditorReady(Editor editor);
    void onAutoCalculateChanged(boolean autoCalculate);
  }

  private EditorView mEditorView;
  private View mMenuAnchorView;
  private EditorViewModel mViewModel;
  InputController mInputController;
  /**
   * Non-null only from onStop until the next onStart. It holds setting values as seen at onStop,
   * keyed by their preference keys.
   */
  private Bundle mStateBundle;
  private String mStylesheet;
  private EditorCallback mEditorCallback;

  /**
   * setTopLimit stores a limit here while no view exists, and onCreateView applies it. Because -1
   * means nothing is pending, a requested limit of -1 is dropped if it has to wait.
   */
  private static final int INVALID_POSTPONED_TOP_LIMIT_UPDATE = -1;
  private int mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;

  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;
  @Inject
  Settings mSettings;
  @Inject
  RefWatcher mRefWatcher;
  @Inject
  Optional2<Engine> mEngine;

  /**
   * The file is kept as its absolute path string in the arguments Bundle, next to the stylesheet.
   * onCreate reads both back.
   */
  public static EditorFragment newInstance(@NonNull File editorFile, @NonNull String stylesheet) {
    Bundle args = new Bundle();
    args.putString(STYLESHEET_ARG, stylesheet);
    args.putString(EDITOR_PATH_ARG, editorFile.getAbsolutePath());

    EditorFragment fragment = new EditorFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection runs first so that mEngine and mRefWatcher are set before the factory below is
    // built.
    AndroidSupportInjection.inject(this);
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Arguments exist only when the fragment was created through newInstance.
    if (args == null) {
      throw new IllegalArgumentException();
    }

    mStylesheet = args.getString(STYLESHEET_ARG);
    String editorPath = args.getString(EDITOR_PATH_ARG);

    EditorViewModelFactory factory = new EditorViewModelFactory(mEngine, editorPath, mRefWatcher);
    // The view model is scoped to this fragment. An existing instance is returned, for example
    // after a configuration change, and the factory is used only when none exists.
    mViewModel = ViewModelProviders.of(this, factory).get(EditorViewModel.class);
    mViewModel.setCallback(this::onEditorReady);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.editor_fragment, container, false);

    mEditorView = view.findViewById(R.id.editor_view);
    mInputController = new InputController(requireContext(), mEditorView);
    mEditorView.setTypefaces(mTypefaces);
    mMenuAnchorView = view.findViewById(R.id.editor_popup_anchor);

    // Applies a top limit that was requested before the view existed, and clears the pending
    // value.
    if (mPostponedTopLimitUpdate != INVALID_POSTPONED_TOP_LIMIT_UPDATE) {
      setTopLimit(mPostponedTopLimitUpdate);
    }

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Set again for a view recreated from the back stack, since onDestroyView cleared it.
    mViewModel.setCallback(this::onEditorReady);

    BackgroundTaskHandlerThread backgroundTaskHandlerThread =
        ((BackgroundTaskHandlerThread.Provider) requireActivity().getApplication())
            .getBackgroundTaskHandlerThread();

    // The queued task holds only a weak reference, so a pending load does not keep a destroyed
    // fragment reachable.
    final WeakReference<EditorFragment> weakRef = new WeakReference<>(this);
    backgroundTaskHandlerThread.executeAsync(() -> {
      EditorFragment editorFragment = weakRef.get();
      // mViewModel is cleared in onDestroy on the UI thread, so it is read once and a task that
      // runs after destruction skips loading.
      EditorViewModel viewModel = editorFragment != null ? editorFragment.mViewModel : null;
      if (viewModel != null) {
        // The loader gets the screen's horizontal and vertical dpi, plus a font metrics provider
        // built from the same metrics and the injected typefaces.
        DisplayMetrics metrics = editorFragment.getResources().getDisplayMetrics();
        FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(metrics, editorFragment.mTypefaces);
        viewModel.loadEditor(
            editorFragment.mEngine,
            editorFragment.mSettings.getMiddleDot(),
            metrics.xdpi,
            metrics.ydpi,
            fontMetricsProvider,
            editorFragment.mEditorView, editorFragment.mStylesheet);
      }
    });
  }

  /**
   * The view model calls this when loading finishes, possibly off the UI thread, so the work is
   * posted to the UI thread. It returns early if the fragment was detached in the meantime. The
   * editor goes to the view before the host is told, and the renderer is reset to offset 0,0 and
   * scale 1 before the margins are set.
   */
  private void onEditorReady(Editor editor) {
    requireActivity().runOnUiThread(() -> {
      if (!isAdded())
        return;

      if (mEditorView != null)
        mEditorView.setEditor(editor);
      mEditorCallback.onEditorReady(editor);

      Renderer renderer = editor.getRenderer();
      Objects.requireNonNull(renderer).setViewOffset(0, 0);
      renderer.setViewScale(1.0f);

      // computeMargins returns null when the view is gone, and that null is passed on unchanged.
      EditorMargins margins = computeMargins();
      mViewModel.updateMargins(editor, margins);

      mInputController.setEditor(editor);
      mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
      mEditorView.setVisibility(View.VISIBLE);

      // onStart also registers this listener. This call covers an editor that becomes ready after
      // onStart has already run.
      addEditorListener(this);
      // Passes false so the analyzer is not reset on first load, unlike updates driven by a
      // settings change.
      updateAutoCalculate(false);
    });
  }

  @Override
  public void onStart() {
    super.onStart();

    addEditorListener(this);
    // The controller reports taps to this fragment through onSingleTap and onLongPress, and
    // scrolling is turned off.
    mInputController.setScrollEnabled(false);
    mInputController.setListener(this);
    mEditorView.setInputController(mInputController);

    mSettings.registerListener(this);
    // The pen input mode is used when the pen setting is on and mode 0 otherwise, matching
    // onSharedPreferenceChanged.
    mInputController.setInputMode(mSettings.getUsePen() ? InputController.INPUT_MODE_PEN : 0);

    // Apply settings that changed while the fragment was stopped
    if (mStateBundle != null) {
      // Each stored value defaults to the current one, so a missing key counts as unchanged. For
      // example, if automatic calculation was true at onStop and is false now, then true != false
      // and updateAutoCalculate runs.
      boolean autoCalculate = mSettings.getAutoCalculate();
      if (mStateBundle.getBoolean(getString(R.string.pref_automatic_calculation_key), autoCalculate)
          != autoCalculate) {
        updateAutoCalculate();
      }

      boolean middleDot = mSettings.getMiddleDot();
      if (mStateBundle.getBoolean(getString(R.string.pref_middle_dot_key), middleDot) != middleDot) {
        updateMiddleDotSetting();
      }

      // Palm rejection is compared by its left-handed flag, the value onStop stored under this
      // key.
      boolean palmRejection = mSettings.isPalmRejectionLeftHanded();
      if (mStateBundle.getBoolean(getString(R.string.pref_palm_rejection_key), palmRejection) != palmRejection) {
        mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), palmRejection);
      }

      // Cleared so that a later onStart without an onStop in between does not compare against
      // stale values.
      mStateBundle = null;
    }
  }

  @Override
  public void onStop() {
    // Snapshot of the settings at stop time. The settings listener is removed below, so onStart
    // uses this snapshot to catch changes made meanwhile.
    mStateBundle = new Bundle();
    mStateBundle.putBoolean(getString(R.string.pref_automatic_calculation_key), mSettings.getAutoCalculate());
    mStateBundle.putString(getString(R.string.pref_decimals_shown_key), mSettings.getDecimalsNumber());
    mStateBundle.putString(getString(R.string.pref_approximation_key), mSettings.getApproximation());
    mStateBundle.putBoolean(getString(R.string.pref_middle_dot_key), mSettings.getMiddleDot());
    mStateBundle.putBoolean(getString(R.string.pref_use_pen_key), mSettings.getUsePen());
    mStateBundle.putBoolean(getString(R.string.pref_palm_rejection_key), mSettings.isPalmRejectionLeftHanded());

    // Detaching the listener and the view's controller stops input events from reaching a stopped
    // fragment.
    mInputController.setListener(null);
    mEditorView.setInputController(null);

    mSettings.unregisterListener(this);

    removeEditorListener(this);

    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Clearing the callback and editor means a load that completes later does not bind to the view
    // that is being destroyed. onActivityCreated sets the callback again for a recreated view.
    synchronized (this) {
      if (mViewModel != null) {
        mViewModel.setCallback(null);
        mViewModel.setEditor(null);
      }
    }
    if (mInputController != null) {
      mInputController.setHandleMotionEventListener(null);
      mInputController.setEditor(null);
      mInputController.setListener(null);
    }
    mEditorView.setInputController(null);
    mEditorView.setEditor(null);
    // mEditorView becomes null after close, so setTopLimit postpones any update until the next
    // onCreateView.
    mEditorView.close();
    mEditorView = null;

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    synchronized (this) {
      mViewModel.setCallback(null);
    }

    // With mViewModel null, the forwarding methods below do nothing, and a background load that
    // has not started yet skips loading.
    mEditorCallback = null;
    mViewModel = null;

    super.onDestroy();
  }

  /**
   * Shows the current part id in a debug text view, and only when the editor_show_debug resource
   * is true. isAdded is checked again inside the posted task because the fragment may detach
   * before it runs.
   */
  private void bindDebugView() {
    View content = getView();
    if (!isAdded() || content == null || !getResources().getBoolean(R.bool.editor_show_debug)) {
      return;
    }

    TextView partIdView = content.findViewById(R.id.editor_item_partId);
    partIdView.post(() -> {
      ContentPart contentPart = null;
      if (isAdded()) {
        contentPart = mViewModel.getContentPart();
      }
      if (contentPart != null) {
        partIdView.setText(contentPart.getId());
      }
    });
  }

  public void setEditorSettingsCallback(EditorCallback callback) {
    mEditorCallback = callback;
  }

  private void addEditorListener(IEditorListener listener) {
    if (mViewModel != null) {
      mViewModel.addEditorListener(listener);
    }
  }

  private void removeEditorListener(IEditorListener listener) {
    if (mViewModel != null) {
      mViewModel.removeEditorListener(listener);
    }
  }

  public void undo() {
    if (mViewModel != null) {
      mViewModel.undo();
    }
  }

  public void redo() {
    if (mViewModel != null) {
      mViewModel.redo();
    }
  }

  public void clear() {
    if (mViewModel != null) {
      mViewModel.clear();
    }
  }

  public boolean canUndo() {
    return (mViewModel != null && mViewModel.canUndo());
  }

  public boolean canRedo() {
    return (mViewModel != null && mViewModel.canRedo());
  }

  public boolean isEmpty() {
    // Returns true when there is no view model, so a fragment without an editor counts as empty.
    return (mViewModel == null || mViewModel.isEmpty());
  }

  public boolean isConverted() {
    return (mViewModel != null && mViewModel.isConverted());
  }

  public Editor getEditor() {
    if (mViewModel != null) {
      return mViewModel.getEditor();
    } else {
      return null;
    }
  }

  public EditorViewModel getViewModel() {
    return mViewModel;
  }

  public void setTopLimit(int topLimit) {
    if (mEditorView == null) {
      mPostponedTopLimitUpdate = topLimit;
    } else {
      mEditorView.setTopLimit(topLimit);
      mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;
    }
  }

  /**
   * Disables input by detaching the controller from the view, while the controller keeps its
   * editor. mEditorView must exist, so call this only between onCreateView and onDestroyView.
   */
  public void setInputEnabled(boolean enabled) {
    mEditorView.setInputController(enabled ? mInputController : null);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (isAdded()) {
      if (getString(R.string.pref_use_pen_key).equals(key)) {
        boolean usePen = mSettings.getUsePen();
        mInputController.setInputMode(usePen ? InputController.INPUT_MODE_PEN : 0);
      } else if (getString(R.string.pref_automatic_calculation_key).equals(key)) {
        updateAutoCalculate();
      } else if (getString(R.string.pref_middle_dot_key).equals(key)) {
        updateMiddleDotSetting();
      } else if (getString(R.string.pref_palm_rejection_key).equals(key)) {
        mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
      }
    }
  }

  public void updateAutoCalculate() {
    updateAutoCalculate(true);
  }

  /**
   * resetAnalyzer is true for settings changes and false on first load. The view model is updated
   * first, then updateEditorState notifies onEditorContentChanged, and the host gets
   * onAutoCalculateChanged last.
   */
  private void updateAutoCalculate(boolean resetAnalyzer) {
    boolean autoCalculate = mSettings.getAutoCalculate();

    if (mViewModel != null) {
      mViewModel.setAutoCalculate(getString(R.string.pref_automatic_calculation_key), autoCalculate, resetAnalyzer);
    }

    updateEditorState();

    if (mEditorCallback != null) {
      mEditorCallback.onAutoCalculateChanged(autoCalculate);
    }
  }

  /**
   * Pushes the current middle-dot setting to the view model, then refreshes the editor state and
   * notifies the host.
   */
  public void updateMiddleDotSetting() {
    if (mViewModel != null) {
      mViewModel.updateMiddleDotSetting(mSettings.getMiddleDot());
    }

    updateEditorState();
  }

  @Nullable
  private EditorMargins computeMargins() {
    View content = getView();
    if (!isAdded() || content == null) {
      return null;
    }
    TypedValue typedValue = new TypedValue();
    Resources resources = getResources();
    Context context = requireContext();

    int mainToolbarSize = 0;
    // If the theme does not resolve actionBarSize, the main toolbar counts as 0 px.
    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
      mainToolbarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics());
    }
    int bottomToolbarSize = resources.getDimensionPixelSize(R.dimen.toolbar_icon_size);
    int secondaryToolbarSize = resources.getDimensionPixelSize(R.dimen.toolbar_icon_size);
    Guideline utilAreaTop = content.findViewById(R.id.editor_util_area_top);
    Guideline utilAreaBottom = content.findViewById(R.id.editor_util_area_bottom);
    int topMargin = secondaryToolbarSize + mainToolbarSize + bottomToolbarSize;
    utilAreaTop.setGuidelineBegin(topMargin);
    utilAreaBottom.setGuidelineEnd(bottomToolbarSize);

    // One millimetre in pixels, based on the screen's horizontal dpi divided by 25.4. All four
    // margins are divided by it.
    float pixelsPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, resources.getDisplayMetrics());

    Guideline utilAreaLeft = content.findViewById(R.id.editor_util_area_left);
    Guideline utilAreaRight = content.findViewById(R.id.editor_util_area_right);
    // Left and right come from the guidelines' current layout positions. Right is the distance
    // from the right guideline to the content's right edge.
    float left = utilAreaLeft.getLeft() / pixelsPerMm;
    float top = topMargin / pixelsPerMm;
    float right = (content.getWidth() - utilAreaRight.getRight()) / pixelsPerMm;
    float bottom = bottomToolbarSize / pixelsPerMm;

    return new EditorMargins(left, top, right, bottom);
  }

  public void convert() {
    if (mViewModel != null) {
      mViewModel.convert();
    }
  }

  public void openClipboardPart() {
    if (mViewModel != null) {
      mViewModel.openClipboardPart();
    }
    updateEditorState();
  }

  /**
   * Hit-tests the tap. Only a numeric block whose JIIX has a number opens a copy menu, and that
   * case returns true to consume the tap. Exceptions from hitBlock are logged and treated as not
   * handled.
   */
  @Override
  public boolean onSingleTap(float hitX, float hitY) {
    if (mViewModel == null) {
      return false;
    }

    ContentBlock block;
    try {
      block = mViewModel.hitBlock(hitX, hitY);
    } catch (Exception e) {
      Log.e(TAG, "Error while hitting block at (" + hitX + ", " + hitY + ")", e);
      return false;
    }

    if (block != null && ContentBlockKtxKt.isNumeric(block)) {
      JIIX jiix = mViewModel.toJIIX(block);
      if (jiix != null && jiix.hasNumber()) {
        Rect blockScreen = mViewModel.toScreenRect(block);

        // On API 23 and newer, a floating action mode is placed over the block. Older versions
        // fall back to a PopupMenu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          requireActivity().startActionMode(
              new ActionMode.Callback2() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                  MenuInflater inflater = mode.getMenuInflater();
                  inflater.inflate(R.menu.editor_contextual_menu, menu);
                  return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                  return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                  mode.finish();
                  return onContextualMenuItemClicked(item, block);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                // The block rect is shifted by the fragment view's position on screen, which
                // treats it as relative to that view.
                @Override
                public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                  super.onGetContentRect(mode, view, outRect);
                  outRect.set(blockScreen);

                  int[] fragmentViewPosition = new int[2];
                  getView().getLocationOnScreen(fragmentViewPosition);
                  outRect.offset(fragmentViewPosition[0], fragmentViewPosition[1]);
                }
              }, ActionMode.TYPE_FLOATING);
        } else {

          // The invisible anchor is moved to the block's top-left in its parent's coordinates, and
          // the popup is centered on it.
          mMenuAnchorView.setX(blockScreen.left);
          mMenuAnchorView.setY(blockScreen.top);
          mMenuAnchorView.setVisibility(View.INVISIBLE);

          PopupMenu popupMenu = new PopupMenu(requireContext(), mMenuAnchorView, Gravity.CENTER);
          popupMenu.getMenuInflater().inflate(R.menu.editor_contextual_menu, popupMenu.getMenu());
          popupMenu.setOnMenuItemClickListener((menuItem) -> onContextualMenuItemClicked(menuItem, block));
          popupMenu.show();
        }

        return true;
      }
    }

    return false;
  }

  @Override
  public boolean onLongPress(float hitX, float hitY) {
    if (mEditorCallback == null) {
      return false;
    }

    return mEditorCallback.onDragAndDropRequested(hitX, hitY);
  }

  /**
   * Only copy_as_text is handled. Any other item shows a two-second snackbar and still returns
   * true. Copy returns false when the view model gives null or empty text, and otherwise puts the
   * text on the clipboard as both label and content.
   */
  public boolean onContextualMenuItemClicked(MenuItem menuItem, ContentBlock block) {
    if (!isAdded() || mViewModel == null) {
      return false;
    }

    if (menuItem.getItemId() != R.id.copy_as_text) {
      Snackbar.make(getView(), "Not yet implemented", 2000).show();
      return true;
    }

    String text = mViewModel.toText(block);

    if (text != null && !text.isEmpty()) {
      ClipData clip = ClipData.newPlainText(text, text);
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(clip);
      return true;
    }

    return false;
  }

  /**
   * Refreshes the view model state, then tells the host the content changed. Settings updates,
   * clipboard opening and contentChanged all go through here.
   */
  public void updateEditorState() {
    if (mViewModel != null) {
      mViewModel.updateEditorState();
    }

    if (mEditorCallback != null) {
      mEditorCallback.onEditorContentChanged();
    }
  }

  @Override
  public void partChanging(@NonNull Editor editor, @Nullable ContentPart oldPart, @Nullable ContentPart newPart) {
  }

  @Override
  public void partChanged(@NonNull Editor editor) {
    // A part change refreshes the debug part id and notifies the host, without calling
    // updateEditorState.
    bindDebugView();

    if (mEditorCallback != null) {
      mEditorCallback.onEditorContentChanged();
    }
  }

  @Override
  public void contentChanged(@NonNull Editor editor, @NonNull String[] blockIds) {
    updateEditorState();
  }

  @Override
  public void onError(@NonNull Editor editor, @NonNull String blockId, @NonNull String message) {
    Log.e(TAG, "Failed to edit block '" + blockId + "': " + message);
  }
}
