/*
 * Runs the calculator's main screen: a handwriting editor fragment, a memory strip filled by drag
 * and drop, and navigation shown either as an embedded side panel or as a separate activity. Each
 * editor change is handled on a shared background thread, which copies the content into a history
 * editor, converts it, exports JIIX and LaTeX, and may record a history entry. Undo-redo ids
 * already handled are kept in a set so that revisiting a state does not record it again. Settings
 * reach the screen through SharedPreferences callbacks. The full preference set is reapplied on a
 * fresh start, and only a few bundle values after a configuration change. onDestroy detaches every
 * listener it registered and closes the export editor.
 */
package com.evtatec.calculator;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ShareCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.dnd.DragAndDropController;
import com.evtatec.calculator.dnd.DragSourceType;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.editor.EditorViewModel;
import com.evtatec.calculator.editor.InkRecordingUIDelegate;
import com.evtatec.calculator.editor.InkRecordingUIDelegateImpl;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.export.ExportFormatChooserDialog;
import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.Entry;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.history.SelectionMode;
import com.evtatec.calculator.memory.Memory;
import com.evtatec.calculator.memory.MemoryAdapter;
import com.evtatec.calculator.memory.MemoryItem;
import com.evtatec.calculator.navigation.IFullScreenFragment;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.symbols.SymbolListFragment;
import com.evtatec.calculator.tutorial.TutorialFragment;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.calculator.util.ShareUtils;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.ConversionState;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ConfigurationExt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Implements the callback interfaces of the editor, navigation, memory, help, history,
 * selection-mode and drag-and-drop components, so each of those components talks back to this
 * single activity.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                               EditorFragment.EditorCallback,
                                                               HasSupportFragmentInjector,
                                                               NavigationFragment.INavigationListener,
                                                               Memory.MemoryListener,
                                                               HelpFragment.IHelpActionCallback,
                                                               HistoryFragment.IHistoryActionCallback,
                                                               SelectionMode.ActivityCallback,
                                                               DragAndDropController.Callback
{
  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * LaTeX token looked for in exported LaTeX; its presence is stored with a history entry so that
   * reopening the entry can offer to turn the middle-dot setting on.
   */
  private static final CharSequence MIDDLE_DOT_LATEX = "\\cdot";
  /**
   * Exported LaTeX that contains this token is never added as a new history entry.
   */
  private static final CharSequence QUESTION_MARK_LATEX = "?";

  private static final String UNDO_IDS_KEY = "com.evtatec.calculator.undo_ids";
  private static final String MEMORY_KEY = "com.evtatec.calculator.memory";
  private static final String SIDE_NAVIGATION_OPENED = "com.evtatec.calculator.side_nav_opened";
  /**
   * Stores !isChangingConfigurations() at save time, so onCreate knows whether to reapply every
   * preference or only the bundle values.
   */
  private static final String NEED_FULL_RESTORE = "com.evtatec.calculator.need_full_restore";
  /**
   * Intent extra read in onCreate; after the tutorial is shown it is reset to false, so a
   * recreated activity does not show it again.
   */
  private static final String SHOW_TUTORIAL_POPUP_KEY = "ShowTutorialPopupKey";
  /**
   * Request code for NavigationActivity; onActivityResult acts only on results carrying this code.
   */
  private static final int NAVIGATION_MENU_REQUESTED = 3574;
  private static final String ANGLE_UNIT = "com.evtatec.calculator.angle_unit";
  private static final String FRACTION_MODE_LABEL = "com.evtatec.calculator.fraction_mode_label";
  private static final String FRACTION_MODE_ENABLED = "com.evtatec.calculator.fraction_mode_enabled";
  private static final String AUTO_CALCULATE = "com.evtatec.calculator.auto_calculate";

  @Nullable
  private RecyclerView mMemoryList;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private MemoryAdapter mMemoryAdapter;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private Memory mMemory;

  @Nullable
  private Editor mHistoryEditor;

  @Nullable
  private EditorFragment mEditorFragment;

  @Nullable
  private Editor mExportEditor;

  /**
   * Undo-redo ids of editor states that onEditorContentChanged has already processed. A state
   * reached again by undo or redo is found here and skips the history step. The set is emptied
   * when the editor can neither undo nor redo.
   */
  @SuppressWarnings("NullableProblems")
  @NonNull
  private Set<String> mUndoIds;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private View mUndoBtn;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private View mRedoBtn;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private View mClearBtn;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private TextView mAngleUnitToggle;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private Button mCalculateTrigger;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private TextView mFractionModeToggle;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private View mDropZone;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private ImageStorage mImageStorage;

  /**
   * When true the calculate button is GONE, because the editor computes results on its own.
   */
  private boolean mAutoCalculate;

  /**
   * Flipped on the background thread by onAngleUnitToggle and read on the UI thread to pick the
   * toggle label.
   */
  private boolean mAngleUnitIsDegrees;

  /**
   * Flipped at the start of an animated panel transition rather than at its end. The non-animated
   * path of toggleNavigationPanel only reads it, so callers set it first.
   */
  private boolean mIsNavigationPanelOpened;

  /**
   * Read from a resource. Decides whether navigation is an embedded NavigationFragment or a
   * separate NavigationActivity.
   */
  private boolean mIsSideBySide;

  /**
   * Set true when a panel transition starts and false when it ends; toggleNavigationPanel ignores
   * requests while it is true.
   */
  private boolean mIsNavigationPanelAnimating;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private View mMemoryPanel;

  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  Settings mSettings;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private History mHistory;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private HistoryStorage mHistoryStorage;

  @SuppressWarnings("NullableProblems")
  @NonNull
  private DragAndDropController mDragAndDropController;

  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  RefWatcher mRefWatcher;

  /**
   * May hold no engine. In that case no editor fragment or export editor is created and
   * mEditorFragment stays null, which is why most editor paths check it.
   */
  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  Optional2<Engine> mEngine;

  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;

  @SuppressWarnings("NullableProblems")
  @Nullable
  private InkRecordingUIDelegate mInkRecordingUIDelegate;

  @Nullable
  private View mProgressView;

  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  DispatchingAndroidInjector<Fragment> mFragmentInjector;

  @Nullable
  private NavigationFragment mNavigationFragment;

  @SuppressWarnings("NullableProblems")
  @NonNull
  @Inject
  RatingManager mRatingManager;

  /**
   * Tracked through onActionModeStarted/Finished so that the touch interceptor can dismiss a
   * floating action mode.
   */
  @Nullable
  private ActionMode mActionMode;

  /**
   * Non-null while history selection mode is active; onBackPressed finishes it instead of leaving
   * the activity.
   */
  @Nullable
  private SelectionMode mSelectionMode;

  /**
   * Zero means no colour is saved. Selection mode saves the status bar colour only when this is
   * zero, so starting twice keeps the first colour; exiting restores it and resets this to zero.
   */
  private int mOriginalStatusBarColor = 0;

  /**
   * Launches this activity; showPopupTutorial is read once in onCreate to decide whether to show
   * the tutorial dialog.
   */
  public static void start(@NonNull Context context, boolean showPopupTutorial)
  {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, showPopupTutorial);
    context.startActivity(intent);
  }

  @Override
  public AndroidInjector<Fragment> supportFragmentInjector()
  {
    return mFragmentInjector;
  }

  @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    // Injects the @Inject fields before super.onCreate, which can re-create fragments that ask
    // this activity for its injector.
    AndroidInjection.inject(this);
    // The ink-recording delegate exists only when the resource allows it. It is registered as a
    // lifecycle observer here and removed in onDestroy.
    if (getResources().getBoolean(R.bool.editor_allow_ink_recording))
    {
      mInkRecordingUIDelegate = new InkRecordingUIDelegateImpl(this);
      getLifecycle().addObserver(mInkRecordingUIDelegate);
    }
    // base initializations
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_activity);

    // The background thread belongs to the application and is started only when not ready, so a
    // new activity instance reuses one that is already running.
    mBackgroundTaskHandlerThread =
      ((BackgroundTaskHandlerThread.Provider)getApplication()).getBackgroundTaskHandlerThread();
    if (!mBackgroundTaskHandlerThread.isReady())
      mBackgroundTaskHandlerThread.start();

    // Image storage is shared through the application in the same way and started only when not
    // yet ready.
    mImageStorage = ((ImageStorage.Provider)getApplication()).getImageStorage();
    if (!mImageStorage.isReady())
      mImageStorage.start();

    // A full-screen view raised to the highest Z so it sees touches first; onTouchInterception
    // uses them to dismiss a floating action mode.
    View touchInterceptorView = findViewById(R.id.main_touch_interceptor);
    ViewCompat.setZ(touchInterceptorView, Float.MAX_VALUE);
    touchInterceptorView.setOnTouchListener((view, motionEvent) -> onTouchInterception(view, motionEvent));

    Toolbar toolbar = findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    // The home button shows a hamburger icon; onOptionsItemSelected turns a tap on it into
    // toggleNavigationPanel(true).
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_hamburger);

    mMemory = new Memory();

    Resources res = getResources();
    // Synchronized, since the content-change task changes it on the background thread while
    // onSaveInstanceState copies it on the UI thread.
    mUndoIds = Collections.synchronizedSet(new HashSet<>());
    if (savedInstanceState != null)
    {
      List<String> undoIdsList = savedInstanceState.getStringArrayList(UNDO_IDS_KEY);
      if (undoIdsList != null)
        mUndoIds.addAll(undoIdsList);
      // Memory items are rebuilt from the JSON written by onSaveInstanceState; an empty string is
      // the default when the key is absent.
      mMemory.fromJson(savedInstanceState.getString(MEMORY_KEY, ""));
      // The panel-open state falls back to the resource default both when the key is missing and
      // on a fresh start.
      mIsNavigationPanelOpened = savedInstanceState.getBoolean(SIDE_NAVIGATION_OPENED,
        res.getBoolean(R.bool.side_nav_opened_default));
    }
    else
      mIsNavigationPanelOpened = res.getBoolean(R.bool.side_nav_opened_default);

    mMemoryList = findViewById(R.id.memory_list);
    mMemoryAdapter = new MemoryAdapter();
    mMemoryAdapter.setListener(this);
    // Fills the adapter from the restored memory before attaching it, so the list shows saved
    // items at once.
    mMemoryAdapter.swapData(mMemory.getAllItems());
    mMemoryList.setAdapter(mMemoryAdapter);

    mDropZone = findViewById(R.id.drop_zone);
    mMemoryPanel = findViewById(R.id.memory_panel);

    CalculatorApplication application = ((CalculatorApplication)getApplication());

    FragmentManager fm = getSupportFragmentManager();
    // Without an engine the whole editor setup below is skipped.
    Engine engine = mEngine.get();
    if (engine != null)
    {
      // After recreation the fragment manager has already restored the editor fragment under its
      // tag; a new one, built from the package file and stylesheet, is added only when none is
      // found.
      mEditorFragment = (EditorFragment)fm.findFragmentByTag(EditorFragment.TAG);
      if (mEditorFragment == null)
      {
        String packageFile = application.getEditorPackageName();

        mEditorFragment = EditorFragment.newInstance(new File(getFilesDir(), packageFile), StylesheetKt.stylesheet(this, true));
        fm.beginTransaction().add(R.id.editor_container, mEditorFragment, EditorFragment.TAG).commit();
      }
      // The settings callback is set on every creation, because the fragment can outlive this
      // activity; onDestroy clears it.
      mEditorFragment.setEditorSettingsCallback(this);

      // A separate editor used only to render shared images, so the visible editor's part is never
      // swapped out.
      mExportEditor = EditorFactoryKt.createEditor(this, engine, mTypefaces);
    }

    // When the application gives no bundle, mHistory, mHistoryStorage and mHistoryEditor stay
    // null, and the mHistory != null checks below skip history work.
    HistoryDataProvider historyDataProvider = (HistoryDataProvider)getApplication();
    HistoryBundle historyBundle = historyDataProvider.getHistoryBundle();
    if (historyBundle != null)
    {
      mHistory = historyBundle.getHistory();
      mHistoryStorage = historyBundle.getHistoryStorage();
      mHistoryEditor = historyBundle.getHistoryEditor();
    }

    mProgressView = findViewById(R.id.main_progressbar);

    // setup drag and drop controller
    mDragAndDropController = new DragAndDropController(this, application.getClock(), this,
      mEngine, mImageStorage, StylesheetKt.stylesheet(this, false));
    mDragAndDropController.setMemory(mMemory);
    mDragAndDropController.setMemoryView(mDropZone);

    mIsSideBySide = res.getBoolean(R.bool.side_by_side);

    if (mIsSideBySide)
    {
      // Reuses a restored navigation fragment by tag and adds it only when it is not already
      // attached, so recreation does not stack duplicates.
      mNavigationFragment = (NavigationFragment)fm.findFragmentByTag("NavigationFragmentTag");
      if (mNavigationFragment == null)
        mNavigationFragment = NavigationFragment.newInstance();

      mNavigationFragment.setNavigationListener(this);

      if (!mNavigationFragment.isAdded())
      {
        fm.beginTransaction().replace(R.id.navigation_panel, mNavigationFragment, "NavigationFragmentTag").commit();
      }

      // Applies a restored open state without animation. At this point the guideline is not laid
      // out, so its right edge is 0 and toggleNavigationPanel sets it to the panel width, opening
      // the panel.
      if (mIsNavigationPanelOpened)
        toggleNavigationPanel(false);
    }

    // Posted so that it runs after the first layout pass. The weak reference stops the queued
    // runnable from keeping a finished activity alive.
    final WeakReference<MainActivity> self = new WeakReference<>(this);
    findViewById(R.id.editor_container).post(() -> {
      MainActivity weakActivity = self.get();
      if (weakActivity == null)
        return;

      ConstraintLayout layout = weakActivity.findViewById(R.id.activity_main);
      ConstraintSet cs = new ConstraintSet();
      cs.clone(layout);
      // Pins the editor container to the measured layout size in pixels; updateEditorSize later
      // adds or subtracts the panel width from this explicit width.
      cs.constrainHeight(R.id.editor_container, layout.getMeasuredHeight());
      cs.constrainWidth(R.id.editor_container, layout.getMeasuredWidth());
      cs.applyTo(layout);
    });

    mUndoBtn = findViewById(R.id.editor_undo);
    mUndoBtn.setOnClickListener(v -> onUndoClicked(v));
    mRedoBtn = findViewById(R.id.editor_redo);
    mRedoBtn.setOnClickListener(v -> onRedoClicked(v));
    mClearBtn = findViewById(R.id.editor_clear);
    mClearBtn.setOnClickListener(v -> onClearClicked(v));

    mAngleUnitToggle = findViewById(R.id.editor_angleunit_toggle);
    mAngleUnitToggle.setOnClickListener(v -> onAngleUnitToggle(v));

    mFractionModeToggle = findViewById(R.id.editing_fraction_mode_toggler);
    mFractionModeToggle.setOnClickListener(v -> onFractionModeToggle(v));
    // A long press opens the notation popup instead of cycling to the next mode.
    mFractionModeToggle.setOnLongClickListener(v -> showAvailableNotations(v));

    mCalculateTrigger = findViewById(R.id.editor_calculate_trigger);
    mCalculateTrigger.setOnClickListener(v -> onCalculateClicked(v));

    // Preference changes arrive in onSharedPreferenceChanged from here on; onDestroy unregisters
    // the listener.
    mSettings.registerListener(this);

    // A full restore runs on a fresh start or when the saved state was not written during a
    // configuration change; otherwise the labels and flags saved in the bundle are reused.
    boolean needFullRestore = savedInstanceState == null || savedInstanceState.getBoolean(NEED_FULL_RESTORE);
    if (needFullRestore)
      restoreAllUserSettings(mSettings.getPreferences());
    else // minimal settings restoring on a configuration change
    {
      // Each value falls back to the field's or view's current value when its key is missing from
      // the bundle.
      mAngleUnitIsDegrees = savedInstanceState.getBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
      mFractionModeToggle.setText(savedInstanceState.getCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText()));
      mFractionModeToggle.setEnabled(savedInstanceState.getBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled()));
      mAutoCalculate = savedInstanceState.getBoolean(AUTO_CALCULATE, mAutoCalculate);

      invalidateIconButtons();
    }

    Intent intent = getIntent();
    boolean showTutorialPopup = intent.getBooleanExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    TutorialFragment tutorialFragment = (TutorialFragment)fm.findFragmentByTag("TutorialFragmentTag");
    // When showTutorialPopup is false, tutorialFragment may stay null; the && on the next
    // condition checks the flag first, so isAdded is never called on null.
    if (tutorialFragment == null && showTutorialPopup)
      tutorialFragment = TutorialFragment.newInstance(true);
    if (showTutorialPopup && !tutorialFragment.isAdded())
    {
      tutorialFragment.show(fm, "TutorialFragmentTag");
      // Clears the extra so that recreating the activity with the same intent does not show the
      // tutorial again.
      intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    }

  }

  @Override
  protected void onResume()
  {
    // With saved memory items the panel is shown at once; without them the editor's top limit is
    // set to the drop zone's height.
    super.onResume();
    final WeakReference<MainActivity> self = new WeakReference<>(this);
    if (hasMemoryItems())
    {
      // posted so the views are measured before the panel is shown
      mMemoryPanel.post(() -> {
        MainActivity ref = self.get();
        if (ref == null)
          return;

        ref.findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        ref.animateMemoryPanel(true, 0);
      });
    }
    else
    {
      mDropZone.post(() -> {
        MainActivity ref = self.get();
        if (ref == null || ref.mEditorFragment == null)
          return;

        // Keeps editor input below the drop zone by using its measured height, which is known only
        // after the post.
        ref.mEditorFragment.setTopLimit(ref.mDropZone.getMeasuredHeight());
      });
    }
  }

  /**
   * Builds a popup with the decimal, rational and mixed entries, each enabled by settings and
   * selected when it matches the current mode. Returning true consumes the long click.
   */
  private boolean showAvailableNotations(View toggleButton)
  {
    View menuView = getLayoutInflater().inflate(R.layout.fraction_mode_popup_menu, null);
    final PopupWindow notationsPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    notationsPopup.setOutsideTouchable(true);
    notationsPopup.setFocusable(true);
    notationsPopup.setElevation(4);
    notationsPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    // The popup's height must be known before showing it; the negative y offset of the same height
    // lifts the popup upward from the toggle.
    menuView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    final String currentLabel;
    final boolean decimalNotationAvailable;
    final boolean rationalNotationAvailable;
    final boolean mixedNotationAvailable;
    // Reads the four values under the settings lock so the popup shows one consistent snapshot,
    // since background tasks also update settings.
    synchronized (mSettings)
    {
      currentLabel = mSettings.getCurrentFractionMode();
      decimalNotationAvailable = mSettings.isDecimalNotationAvailable();
      rationalNotationAvailable = mSettings.isRationalNotationAvailable();
      mixedNotationAvailable = mSettings.isMixedNotationAvailable();
    }

    View decimalElement = menuView.findViewById(R.id.fraction_decimal);
    decimalElement.setEnabled(decimalNotationAvailable);
    decimalElement.setSelected(currentLabel.equals("decimal"));
    decimalElement.setOnClickListener(view -> {
      // Each entry stores the new mode, converts the content only when it is not already
      // converted, then dismisses the popup.
      setCurrentFractionMode("decimal");
      convertIfNeeded();
      notationsPopup.dismiss();
    });

    View rationalElement = menuView.findViewById(R.id.fraction_rational);
    rationalElement.setEnabled(rationalNotationAvailable);
    rationalElement.setSelected(currentLabel.equals("rational"));
    rationalElement.setOnClickListener(view -> {
      setCurrentFractionMode("rational");
      convertIfNeeded();
      notationsPopup.dismiss();
    });

    View mixedElement = menuView.findViewById(R.id.fraction_mixed);
    mixedElement.setEnabled(mixedNotationAvailable);
    mixedElement.setSelected(currentLabel.equals("mixed"));
    mixedElement.setOnClickListener(view -> {
      setCurrentFractionMode("mixed");
      convertIfNeeded();
      notationsPopup.dismiss();
    });

    notationsPopup.showAsDropDown(toggleButton, 0, -menuView.getMeasuredHeight());
    return true;
  }

  /**
   * Writes the mode to settings and refreshes the toggle labels; it touches views, so callers run
   * it on the UI thread.
   */
  private void setCurrentFractionMode(@NonNull String fractionLabel)
  {
    mSettings.setFractionMode(fractionLabel);
    invalidateMathControls();
  }

  /**
   * Returns true on failure, not on success. A drag already running is cancelled first, and a
   * source of type OTHER shows a toast and counts as an error.
   */
  @Override
  public boolean onDragAndDropRequested(float x, float y)
  {
    boolean error = false;
    if (mDragAndDropController != null)
    {
      if (mDragAndDropController.isDragging())
        mDragAndDropController.cancelDragAndDrop();
      DragSourceType dragSourceType = mDragAndDropController.startDragAndDrop(x, y);
      if (dragSourceType == DragSourceType.OTHER)
      {
        error = true;
        Toast.makeText(this, getString(R.string.dnd_invalid_source), Toast.LENGTH_LONG).show();
      }
    }
    return error;
  }


  @Override
  public void onEditorContentChanged()
  {
    // Runs on the background thread. Each change gets a fresh content part in history storage, and
    // once the part exists the finally block detaches and closes it on every path.
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      String id = mHistoryStorage.getNewContentPackageName();
      ContentPart clipboardPart = mHistoryStorage.createNewContentPart(id);
      // When storage cannot create the part, the change is ignored and no history work happens.
      if (clipboardPart == null)
        return;

      try
      {
        if (mEditorFragment == null)
          return;

        String undoRedoId = null;
        boolean currentIdAlreadyInUndoStack = false;
        Editor editor = null;
        // Editor state is read under the fragment's lock so it cannot change between the checks
        // and the copy.
        synchronized (mEditorFragment)
        {
          EditorViewModel editorViewModel = mEditorFragment.getViewModel();
          if (editorViewModel != null)
            editor = editorViewModel.getEditor();

          if (editor != null)
          {
            // Posts a refresh of the menu and icon buttons to the UI thread, since this runs in
            // the background.
            updateEditorButtons();

            // Empty, closed or part-less content clears the available notations and stops here;
            // the finally block still releases the new part.
            if (editorViewModel.isEmpty() || editor.isClosed() || editor.getPart() == null)
            {
              updateAvailableNotations(null);
              return; // we don't want to create new id if the editor is empty
            }

            // The id of the current undo-stack position; it is looked up in mUndoIds now and added
            // to it below.
            undoRedoId = editor.getUndoRedoIdAt(editor.getUndoStackIndex());
            currentIdAlreadyInUndoStack = mUndoIds.contains(undoRedoId);
            // Waits for pending recognition so the copy holds the latest content; the history
            // editor then pastes that copy into the new part.
            editor.waitForIdle();
            editor.copy(null);
          }
        }

        mHistoryEditor.setPart(clipboardPart);
        mHistoryEditor.paste(0, 0);
        mHistoryEditor.waitForIdle();

        // the content is digital only when the root conversion state does not contain HANDWRITING
        boolean editorContainsDigitalsOnly = !mHistoryEditor.getRootBlock().getConversionState().contains(ConversionState.HANDWRITING);
        mHistoryEditor.convert(null, ConversionState.DIGITAL_EDIT);
        mHistoryEditor.waitForIdle();

        String oldJiix = null;

        try
        {
          // A failed export is logged and leaves oldJiix null, which gives null notations below.
          oldJiix = mHistoryEditor.export_(null, MimeType.JIIX);
        }
        catch (IOException | IllegalStateException e)
        {
          Log.e(TAG, "Failed to export block as JIIX or latex", e);
        }

        JIIX jiix = JIIX.fromString(oldJiix);
        updateAvailableNotations(jiix);

        // A state reached again by undo or redo has its id in mUndoIds and skips history.
        if (!currentIdAlreadyInUndoStack)
        {
          // With nothing to undo or redo, the stored ids no longer match any state, so the set is
          // reset.
          if (!mEditorFragment.canUndo() && !mEditorFragment.canRedo())
            mUndoIds.clear();

          if (mHistory != null)
          {
            String latex = null;
            try
            {
              latex = mHistoryEditor.export_(null, MimeType.LATEX);

              if (jiix != null && !TextUtils.isEmpty(latex))
              {
                Entry availableEntry = mHistory.getEntryFromLatex(latex);
                boolean alreadyExist = availableEntry != null;
                boolean isRecognized = jiix.hasGenerated();
                boolean containsQuestionMark = latex.contains(QUESTION_MARK_LATEX);
                // A new entry needs recognised, fully digital content with no question mark that
                // is not already in history. Handwritten content that matches an existing entry
                // still refreshes its timestamp on the branch below.
                if (isRecognized && editorContainsDigitalsOnly && !containsQuestionMark && !alreadyExist)
                {
                  // add new entry to the history only if content already exist in digital ink
                  // and should be recognized
                  saveToHistory(latex, id);
                }
                else if (alreadyExist && !mHistory.isMostRecent(availableEntry))
                  mHistory.updateTimestamp(availableEntry);
              }
            }
            catch (IOException e)
            {
              Log.e(TAG, "Failed to export block as JIIX or latex", e);
            }

            // The id is stored whether or not an entry was written, so this state is not exported
            // again when revisited.
            mUndoIds.add(undoRedoId);
          }
        }
      }
      finally
      {
        // detach the part from the history editor before closing it
        mHistoryEditor.setPart(null);
        // explicitly close package
        clipboardPart.getPackage().close();
        clipboardPart.close();
      }
    });
  }

  /**
   * Hands the ready editor and the fragment's view to the drag-and-drop controller, which needs
   * both to pick up content.
   */
  @Override
  public void onEditorReady(@NonNull Editor editor)
  {
    if (mEditorFragment != null)
    {
      mDragAndDropController.setEditor(editor);
      mDragAndDropController.setEditorView(mEditorFragment.getView());
    }
  }

  /**
   * Sets the math configuration name from the middle-dot setting before recording, then stores the
   * entry, saves the part and renders its image; history is refreshed for the id only when the
   * image file was written.
   */
  private void saveToHistory(String latex, String id)
  {
    if (mEditorFragment != null && mHistory != null)
    {
      boolean middleDot = mSettings.getMiddleDot();
      Configuration configuration = mHistoryEditor.getConfiguration();
      String middleDotKey = "math.configuration.name";
      // The setting chooses between these two configuration names; the value is written only when
      // it differs from the current one.
      String middleDotValue = middleDot ? "Calculator" : "Calculator-no-middle-dot";
      String oldValue = configuration.getString(middleDotKey, "Calculator");
      if (!oldValue.equals(middleDotValue))
        configuration.setString(middleDotKey, middleDotValue);

      boolean hasMiddleDot = latex.contains(MIDDLE_DOT_LATEX);
      mHistory.addToHistory(id, latex, hasMiddleDot);

      ContentPart part = mHistoryEditor.getPart();
      mHistoryStorage.save(part);

      if (mImageStorage.createImageOnFileSystem(mHistoryEditor, mHistoryEditor.getRootBlock(), id, ImageStorage.ImageType.HISTORY))
        mHistory.invalidate(id);
    }
  }

  /**
   * An empty memory panel is shown so that there is a drop target, and editor input is turned off
   * until the drag ends.
   */
  @Override
  public void onDragAndDropStarted()
  {
    if (mMemory.isEmpty())
      animateMemoryPanel(true);
    if (mEditorFragment != null)
      mEditorFragment.setInputEnabled(false);
  }

  /**
   * On a memory drop, the insert position is the first visible child whose horizontal centre lies
   * at or right of x. Otherwise the item is appended at the end.
   */
  @Override
  public void onDragAndDropEnded(@NonNull DragAndDropArea dropArea, float x)
  {
    if (dropArea == DragAndDropArea.MEMORY)
    {
      if (mMemory.canDrop())
      {
        // The default drop position is after the last item, i.e. appending.
        int position = mMemory.getCount();
        // Example: drop zone at screen x 100 and a child at screen x 300 with width 80 give a
        // threshold of 300 - 100 + 40 = 240; x = 230 inserts at that child's adapter position.
        int[] locationInWindow = new int[2];
        mDropZone.getLocationOnScreen(locationInWindow);
        final int memoryViewListLeft = locationInWindow[0];
        for (int i = 0; i < mMemoryList.getChildCount(); i++)
        {
          // retrieve existing memory views to know where we have to drop the entry
          View view = mMemoryList.getChildAt(i);
          view.getLocationOnScreen(locationInWindow);
          if (x <= locationInWindow[0] - memoryViewListLeft + view.getMeasuredWidth() / 2)
          {
            position = mMemoryList.getChildAdapterPosition(view);
            break;
          }
        }
        boolean wasEmptyMemory = mMemory.isEmpty();
        // The returned count is used as the scroll target so the new item comes into view.
        int count = mMemory.drop(position);
        boolean isEmptyMemory = mMemory.isEmpty();
        // The empty-area label is hidden only on the change from empty to non-empty.
        if (wasEmptyMemory && !isEmptyMemory)
          findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        mMemoryAdapter.swapData(mMemory.getAllItems());
        if (wasEmptyMemory)
          mMemoryList.setVisibility(View.VISIBLE);
        mMemoryList.scrollToPosition(count);
      }
      else
        Toast.makeText(this, getString(R.string.dnd_duplicate_memory_entry), Toast.LENGTH_LONG).show();
    }

    // After any drop, including one outside memory or a rejected duplicate, a still-empty panel is
    // collapsed; otherwise the selection highlight is cleared.
    if (mMemory.isEmpty())
      animateMemoryPanel(false);
    else
      setFocusedMemoryEntry(null);

    if (mEditorFragment != null)
      mEditorFragment.setInputEnabled(true);
  }

  /**
   * Animates with the duration from resources; the private overload takes an explicit duration
   * such as 0.
   */
  public void animateMemoryPanel(boolean show)
  {
    animateMemoryPanel(show, getResources().getInteger(R.integer.memory_animation_duration));
  }

  private void animateMemoryPanel(final boolean show, int animationDuration)
  {
    final int visibility = show ? View.VISIBLE : View.INVISIBLE;
    // isShown also needs every ancestor to be visible, so this compares the panel's on-screen
    // state with the request.
    if (show == mMemoryPanel.isShown())
      return;

    Transition transition = new AutoTransition();
    transition.setDuration(animationDuration);
    transition.setInterpolator(new AccelerateInterpolator());
    transition.addListener(new TransitionListenerAdapter()
    {
      @Override
      public void onTransitionStart(@NonNull Transition transition)
      {
        // When showing, the panel becomes visible at the start of the transition; when hiding,
        // only at its end, so it stays visible while the drop zone shrinks.
        if (show)
          mMemoryPanel.setVisibility(visibility);
      }

      @Override
      public void onTransitionEnd(@NonNull Transition transition)
      {
        if (!show)
          mMemoryPanel.setVisibility(visibility);
        transition.removeListener(this);
      }
    });

    ConstraintLayout layout = findViewById(R.id.activity_main);
    View dropZone = findViewById(R.id.drop_zone);
    int memoryPanelHeight = mMemoryPanel.getMeasuredHeight();
    int dropZoneHeight = dropZone.getMeasuredHeight();

    ConstraintSet cs = new ConstraintSet();
    cs.clone(layout);
    // The drop zone grows or shrinks by the panel's height. Example: zone 200 and panel 120 give
    // 320 when showing and 80 when hiding.
    int newDropZoneHeight = show ? dropZoneHeight + memoryPanelHeight : dropZoneHeight - memoryPanelHeight;
    cs.constrainHeight(R.id.drop_zone, newDropZoneHeight);

    TransitionManager.beginDelayedTransition(layout, transition);
    cs.applyTo(layout);

    // The editor's top limit follows the new drop-zone height so input stays below it.
    if (mEditorFragment != null)
      mEditorFragment.setTopLimit(newDropZoneHeight);
  }


  @Override
  protected void onStart()
  {
    super.onStart();
    // consume touch-down events on the drop zone
    mDropZone.setOnTouchListener((v, event) -> {
      switch (event.getAction() & MotionEvent.ACTION_MASK)
      {
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_DOWN:
          return true;
      }
      return false;
    });

    // Finds the oldest memory timestamp, starting from the current clock time. Example: items at
    // 1000 and 1500 with the clock at 9000 give 1000. Images older than that are cleaned in the
    // background.
    long minTimestamp = ((CalculatorApplication)getApplication()).getClock().getTime();
    if (mMemory != null)
    {
      for (MemoryItem item : mMemory.getAllItems())
        minTimestamp = Math.min(item.timestamp, minTimestamp);
    }
    final long oldestBackedUpDate = minTimestamp;
    mBackgroundTaskHandlerThread.executeAsync(() -> mImageStorage.cleanMemoryImageStorage(oldestBackedUpDate));

    // The rating manager decides whether its dialog is due.
    if (mRatingManager.shouldDisplayRatingDialog())
      mRatingManager.displayRatingDialog(getSupportFragmentManager());
  }


  @Override
  protected void onStop()
  {
    // release the drop zone touch listener
    mDropZone.setOnTouchListener(null);
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    // Closes the shared thread and detaches every listener set in onCreate, so views and the
    // settings object hold no reference to this activity.
    mBackgroundTaskHandlerThread.close();
    mMemoryAdapter.setListener(null);
    mSettings.unregisterListener(this);
    mClearBtn.setOnClickListener(null);
    mRedoBtn.setOnClickListener(null);
    mUndoBtn.setOnClickListener(null);
    mAngleUnitToggle.setOnClickListener(null);
    mFractionModeToggle.setOnClickListener(null);
    mCalculateTrigger.setOnClickListener(null);

    findViewById(R.id.main_touch_interceptor).setOnTouchListener(null);

    // release the export editor
    if (mExportEditor != null)
    {
      // The renderer is closed first, then the part is detached, then the configuration and the
      // editor are closed; each closed object is handed to the RefWatcher.
      Renderer renderer = mExportEditor.getRenderer();
      if (renderer != null)
      {
        renderer.close();
        mRefWatcher.watch(renderer);
      }
      mExportEditor.setPart(null);
      mExportEditor.getConfiguration().close();
      mExportEditor.close();
      mRefWatcher.watch(mExportEditor);
      mExportEditor = null;
    }
    if (mEditorFragment != null)
      mEditorFragment.setEditorSettingsCallback(null);
    if (mInkRecordingUIDelegate != null)
    {
      mRefWatcher.watch(mInkRecordingUIDelegate);
      getLifecycle().removeObserver(mInkRecordingUIDelegate);
      mInkRecordingUIDelegate = null;
    }
    // A running drag is cancelled before the controller loses its editor and memory references.
    if (mDragAndDropController.isDragging())
      mDragAndDropController.cancelDragAndDrop();
    mDragAndDropController.setEditor(null);
    mDragAndDropController.setEditorView(null);
    mDragAndDropController.setMemory(null);
    mDragAndDropController.setMemoryView(null);

    super.onDestroy();
  }


  private boolean hasMemoryItems()
  {
    return mMemory.getCount() > 0;
  }

  /**
   * Resets the notations to none, applies every user-settings key without refreshing, then
   * refreshes the controls and buttons once at the end.
   */
  private void restoreAllUserSettings(@NonNull SharedPreferences prefs)
  {
    mSettings.updateAvailableNotations(null);
    String[] userSettingsKeys = ConfigurationExt.getAllUserSettingsKeys(this);
    for (String userSettingsKey : userSettingsKeys)
      restoreUserSettings(prefs, userSettingsKey, false);
    invalidateMathControls();
    invalidateIconButtons();
  }

  /**
   * Only angle-unit and fraction-mode keys set changed, so decimals and approximation never
   * refresh the controls. Unknown keys do nothing.
   */
  private void restoreUserSettings(@NonNull SharedPreferences prefs, @NonNull String key, boolean needUpdate)
  {
    boolean changed = false;
    if (getString(R.string.pref_decimals_shown_key).equals(key))
    {
      // The preference stores a zero-based index, so index "2" sets a count of 3 decimals.
      int decimalIndex = Integer.parseInt(prefs.getString(key, Settings.getDefaultDecimalsIndex(this)));
      mSettings.setDecimalCount(decimalIndex + 1);
    }
    else if (getString(R.string.pref_approximation_key).equals(key))
    {
      int approximationIndex = Integer.parseInt(prefs.getString(key, Settings.getDefaultApproximationIndex(this)));
      mSettings.setApproximation(mSettings.isTruncatedApproximationIndex(approximationIndex));
    }
    else if (getString(R.string.pref_angle_unit_key).equals(key))
    {
      mAngleUnitIsDegrees = prefs.getBoolean(key, Settings.isUnitDegreeByDefault());
      mSettings.setAngleUnit(mAngleUnitIsDegrees);
      changed = true;
    }
    else if (getString(R.string.pref_fraction_mode_key).equals(key))
    {
      String fractionLabel = prefs.getString(getString(R.string.pref_fraction_mode_key), "decimal");
      mSettings.setFractionMode(fractionLabel);
      changed = true;
    }

    if (needUpdate && changed)
      invalidateMathControls();
  }

  /**
   * Without an editor fragment the buttons keep their current enabled state.
   */
  private void invalidateIconButtons()
  {
    if (mEditorFragment != null)
    {
      mUndoBtn.setEnabled(mEditorFragment.canUndo());
      mRedoBtn.setEnabled(mEditorFragment.canRedo());
      mClearBtn.setEnabled(!mEditorFragment.isEmpty());
      mCalculateTrigger.setEnabled(!mEditorFragment.isEmpty());
    }

  }

  /**
   * The fraction toggle is enabled only when more than one notation is available, since cycling
   * through one would change nothing.
   */
  private void invalidateMathControls()
  {
    String angleUnitLabel = getString(mAngleUnitIsDegrees ? R.string.editor_angle_degrees : R.string.editor_angle_radians);
    mAngleUnitToggle.setText(angleUnitLabel);
    mFractionModeToggle.setText(mSettings.getFractionModeLabel());
    mFractionModeToggle.setEnabled(mSettings.getAvailableNotations().size() > 1);
    mCalculateTrigger.setVisibility(mAutoCalculate ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    // The ArrayList constructor copies through toArray, which the synchronized wrapper runs under
    // its lock, so a background add cannot break the copy.
    outState.putStringArrayList(UNDO_IDS_KEY, new ArrayList<>(mUndoIds));
    outState.putString(MEMORY_KEY, mMemory.toJson());
    outState.putBoolean(SIDE_NAVIGATION_OPENED, mIsNavigationPanelOpened);
    // True unless this save is part of a configuration change; onCreate then reapplies all
    // preferences.
    outState.putBoolean(NEED_FULL_RESTORE, !isChangingConfigurations());
    outState.putBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
    outState.putCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText());
    outState.putBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled());
    outState.putBoolean(AUTO_CALCULATE, mAutoCalculate);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(@NonNull Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(@NonNull Menu menu)
  {
    // Share is enabled only while the editor has content; the debug crash item shows only when
    // instrumented features are on.
    MenuItem shareBtn = menu.findItem(R.id.menu_share);
    if (shareBtn != null && mEditorFragment != null)
      shareBtn.setEnabled(!mEditorFragment.isEmpty());

    boolean enableInstrumentedFeatures = getResources().getBoolean(R.bool.enable_instrumented_features);
    menu.findItem(R.id.menu_crash).setVisible(enableInstrumentedFeatures);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
      {
        toggleNavigationPanel(true);
        return true;
      }

      case R.id.menu_share:
      {
        shareContent();
        return true;
      }

      case R.id.menu_crash:
      {
        triggerCrash();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Throws only when instrumented features are enabled; otherwise the call does nothing.
   */
  private void triggerCrash()
  {
    boolean enableInstrumentedFeatures = getResources().getBoolean(R.bool.enable_instrumented_features);
    if (enableInstrumentedFeatures)
    {
      throw new RuntimeException("This crash was generated for debug purpose");
    }
  }

  /**
   * Disables the share action while an export runs. Each finishing path re-enables it only if the
   * editor still has content.
   */
  private void shareContent()
  {
    if (mEditorFragment == null)
      return;

    final Editor editor = mEditorFragment.getEditor();
    if (editor != null && !editor.isClosed())
    {
      final View shareMenu = findViewById(R.id.menu_share);
      shareMenu.setEnabled(false);

      // With all export types allowed, the user picks a MIME type from those the editor supports;
      // otherwise PNG is shared directly.
      if (getResources().getBoolean(R.bool.use_export_all_types))
      {
        ExportFormatChooserDialog.newInstance(editor.getSupportedExportMimeTypes(null), new ExportFormatChooserDialog.Callback()
        {
          @Override
          public void onCancelled()
          {
            shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
            showProgressSpinner(false);
          }

          @Override
          public void onFormatChosen(@NonNull MimeType mimeType)
          {
            // Image types go through the export editor; text types are exported on the UI thread
            // and shared as plain text with the chooser.
            if (mimeType.isImage())
            {
              showProgressSpinner(false);
              shareEditorContentAsImage(mimeType);
            }
            else
            {
              showProgressSpinner(true);
              try
              {
                String contentExport = editor.export_(null, mimeType);
                ShareCompat.IntentBuilder.from(MainActivity.this)
                  .setType(mimeType.getTypeName())
                  .setText(contentExport)
                  .setChooserTitle(R.string.share_chooser_title)
                  .startChooser();
              }
              catch (IOException e)
              {
                Log.e(TAG, "Error during " + mimeType.getName() + " export", e);
                ShareUtils.showShareError(MainActivity.this);
              }
              finally
              {
                shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
                showProgressSpinner(false);
              }
            }
          }
        }).show(getSupportFragmentManager(), "ExportFormatChooserDialog");
      }
      else
        shareEditorContentAsImage(MimeType.PNG);
    }
  }

  /**
   * Copies the visible content, pastes it into a new part in the export editor, renders it to a
   * file in the background, and then shares its content URI on the UI thread. Throws when either
   * editor is missing.
   */
  private void shareEditorContentAsImage(@NonNull MimeType mimeType)
  {
    Editor editor = getEditor();
    if (editor == null)
      throw new IllegalStateException("Editor not available");
    editor.waitForIdle();
    editor.copy(null);
    Editor exportEditor = mExportEditor;
    if (exportEditor == null)
      throw new IllegalStateException("Export Editor not available");
    EditorViewModel editorViewModel = mEditorFragment != null ? mEditorFragment.getViewModel() : null;
    final ContentPart part = editorViewModel != null ? editorViewModel.createPart() : null;
    if (part != null)
    {
      final String id = part.getId();
      exportEditor.setPart(part);
      exportEditor.paste(0, 0);
      mBackgroundTaskHandlerThread.executeAsync(() -> {
        exportEditor.waitForIdle();
        final boolean imgOnDiskSuccess = mImageStorage.createImageOnFileSystem(exportEditor, exportEditor.getRootBlock(), id, ImageStorage.ImageType.HISTORY);

        // The part is detached, removed from the view model and closed before the UI step, whether
        // or not the image was written.
        exportEditor.setPart(null);
        editorViewModel.removePart(part);
        part.close();

        runOnUiThread(() -> {
          if (imgOnDiskSuccess)
          {
            // The URI carries the part id, MIME type and current time.
            Uri uri = ExportContentProvider.getUri(id, mimeType, System.currentTimeMillis());
            List<Uri> uriList = new ArrayList<>(1);
            uriList.add(uri);
            ShareUtils.shareContent(MainActivity.this, uriList, mimeType);
          }
          else
            Toast.makeText(MainActivity.this, R.string.share_error_body, Toast.LENGTH_LONG).show();
          View view = findViewById(R.id.menu_share);
          view.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
          showProgressSpinner(false);
        });
      });
    }
  }

  /**
   * Runs on the background thread; an IllegalStateException from undo is logged and reported to
   * Crashlytics instead of being thrown.
   */
  private void onUndoClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      if (mEditorFragment == null)
        return;

      try
      {
        mEditorFragment.undo();
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "Unexpected desync in canUndo/undo", e);
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }, true);
  }

  private void onRedoClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      if (mEditorFragment == null)
        return;

      try
      {
        mEditorFragment.redo();
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "Unexpected desync in canRedo/redo", e);
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }, true);
  }

  private void onClearClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(this::clear, true);
  }

  private void onCalculateClicked(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(this::convert, true);
  }

  /**
   * Flips the unit on the background thread, then converts on the UI thread only when the content
   * is not yet converted.
   */
  private void onAngleUnitToggle(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      mAngleUnitIsDegrees = !mAngleUnitIsDegrees;
      mSettings.setAngleUnit(mAngleUnitIsDegrees);

      runOnUiThread(this::convertIfNeeded);
    }, true);
  }

  /**
   * Moves to the next available notation, wrapping around. Example: [decimal, rational, mixed]
   * with mixed current gives (2 + 1) % 3 = 0, so decimal. A label missing from the list gives
   * index -1 and moves to the first entry.
   */
  private void onFractionModeToggle(View v)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      final String fractionLabel = mSettings.getCurrentFractionMode();

      List<String> availableNotations = mSettings.getAvailableNotations();

      int currentIndex = availableNotations.indexOf(fractionLabel);
      int nextIndex = (currentIndex + 1) % (availableNotations.size());
      final String newFractionLabel = availableNotations.get(nextIndex);

      runOnUiThread(() -> {
        setCurrentFractionMode(newFractionLabel);
        convertIfNeeded();
      });
    }, true);
  }

  /**
   * Converts only when there is content that is not already converted.
   */
  private void convertIfNeeded()
  {
    if (mEditorFragment == null || mEditorFragment.isEmpty() || mEditorFragment.isConverted())
      return;
    convert();
  }

  /**
   * Any exception from the conversion is logged and dropped.
   */
  private void convert()
  {
    if (mEditorFragment == null)
      return;

    try
    {
      mEditorFragment.convert();
    }
    catch (Exception e)
    {
      Log.e(TAG, "Error while converting", e);
    }
  }

  /**
   * Clears only when both the editor fragment and the history editor exist.
   */
  private void clear()
  {
    if (mEditorFragment != null && mHistoryEditor != null)
      mEditorFragment.clear();
  }

  /**
   * Posts the menu and button refresh to the UI thread, because it is called from the background
   * content-change task.
   */
  private void updateEditorButtons()
  {
    runOnUiThread(() -> {
      invalidateOptionsMenu();
      invalidateIconButtons();
    });
  }

  /**
   * Passes a copy of the notation list only for recognised content; otherwise settings get null.
   * The controls are then refreshed on the UI thread.
   */
  private void updateAvailableNotations(@Nullable JIIX jiix)
  {
    boolean isRecognized = jiix != null && jiix.hasGenerated();
    mSettings.updateAvailableNotations(isRecognized && jiix != null && jiix.availableNotations != null ? new ArrayList<>(jiix.availableNotations) : null);
    runOnUiThread(this::invalidateMathControls);
  }

  @Override
  public void onAutoCalculateChanged(boolean autoCalculate)
  {
    mAutoCalculate = autoCalculate;

    invalidateMathControls();
  }

  /**
   * Crash-report and analytics keys reconfigure analytics in the application; every other key goes
   * to restoreUserSettings with a refresh requested.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
  {
    int analyticsReportingKey = 0;
    if (getString(R.string.pref_crash_reports_key).equals(key))
      analyticsReportingKey = R.string.pref_crash_reports_key;
    else if (getString(R.string.pref_app_analytics_key).equals(key))
      analyticsReportingKey = R.string.pref_app_analytics_key;

    if (analyticsReportingKey != 0)
    {
      ((CalculatorApplication)getApplication()).setupAnalytics(mSettings.isAppAnalyticsEnabled(),
        mSettings.isCrashReportsEnabled(), analyticsReportingKey);
    }
    else
      restoreUserSettings(sharedPrefs, key, true);
  }

  @Nullable
  public Editor getEditor()
  {
    return mEditorFragment != null ? mEditorFragment.getEditor() : null;
  }

  @Nullable
  public Editor getExportEditor()
  {
    return mExportEditor;
  }

  @NonNull
  public Memory getMemory()
  {
    return mMemory;
  }

  @NonNull
  public MemoryAdapter getMemoryAdapter()
  {
    return mMemoryAdapter;
  }

  /**
   * Highlights the item, then shows its actions in a floating action mode on API 23 and above, or
   * in a PopupMenu below that. Both clear the highlight when they close.
   */
  @Override
  public void onMemorySelected(@NonNull final MemoryItem memoryItem, @NonNull final View memoryView)
  {
    setFocusedMemoryEntry(memoryItem);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      startActionMode(new ActionMode.Callback2()
      {
        @Override
        public boolean onCreateActionMode(@NonNull ActionMode mode, @NonNull Menu menu)
        {
          mode.getMenuInflater().inflate(R.menu.memory_item_actions, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(@NonNull ActionMode mode, Menu menu)
        {
          // False tells the framework the menu needs no update.
          return false;
        }

        @Override
        public boolean onActionItemClicked(@NonNull ActionMode mode, @NonNull MenuItem item)
        {
          // The mode closes only when the action was handled.
          boolean result = onMemoryAction(memoryItem, item);
          if (result)
            mode.finish();
          return result;
        }

        @Override
        public void onDestroyActionMode(@NonNull ActionMode mode)
        {
          setFocusedMemoryEntry(null);
        }

        @Override
        public void onGetContentRect(@NonNull ActionMode mode, View view, @NonNull Rect outRect)
        {
          // Places the floating toolbar over the memory item by returning the item's screen
          // bounds.
          super.onGetContentRect(mode, view, outRect);
          int[] location = new int[2];
          memoryView.getLocationOnScreen(location);
          outRect.set(location[0], location[1], location[0] + memoryView.getMeasuredWidth(), location[1] + memoryView.getMeasuredHeight());
        }
      },
        ActionMode.TYPE_FLOATING);
    else
    {
      PopupMenu popupMenu = new PopupMenu(this, memoryView);
      popupMenu.getMenuInflater().inflate(R.menu.memory_item_actions, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(item -> onMemoryAction(memoryItem, item));
      popupMenu.show();
      // Set after show; the listener removes itself after clearing the highlight.
      popupMenu.setOnDismissListener(dismissedPopupMenu -> {
        // ensure that the memory item is not seen as selected anymore
        setFocusedMemoryEntry(null);

        // release callback
        popupMenu.setOnDismissListener(null);
      });
    }
  }

  /**
   * Handles delete, delete-all and copy, returning false for any other item. Emptying memory
   * collapses the panel and shows the empty-area label again.
   */
  private boolean onMemoryAction(@NonNull MemoryItem memoryItem, MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.memory_item_action_delete:
      {
        mMemory.removeItem(memoryItem);
        mMemoryAdapter.swapData(mMemory.getAllItems());

        if (mMemory.isEmpty())
        {
          animateMemoryPanel(false);
          findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
        }
        return true;
      }
      case R.id.memory_item_action_delete_all:
      {
        mMemory.clear();
        mMemoryAdapter.swapData(mMemory.getAllItems());
        animateMemoryPanel(false);
        findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
        return true;
      }
      case R.id.memory_item_action_copy:
      {
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Puts the item on the system clipboard as clip data labelled with the clipboard name
        // string.
        clipboardManager.setPrimaryClip(memoryItem.toClipData(getString(R.string.uri_type_clipboard_name), false));
        return true;
      }
    }
    return false;
  }

  /**
   * Highlights the item and starts a drag with it as the source.
   */
  @Override
  public void onMemoryDragged(@NonNull MemoryItem memoryItem, @NonNull View v)
  {
    setFocusedMemoryEntry(memoryItem);
    mDragAndDropController.startDragAndDrop(memoryItem);
  }

  /**
   * Selection is stored in the model, and the whole adapter is redrawn so the old and new
   * highlight both update.
   */
  private void setFocusedMemoryEntry(@Nullable MemoryItem memoryItem)
  {
    mMemory.setSelectedEntry(memoryItem);
    mMemoryAdapter.notifyDataSetChanged();
  }

  /**
   * Ignored while a panel transition runs. In side-by-side mode it moves the guideline to open or
   * close the panel; otherwise it starts NavigationActivity for a result.
   */
  private void toggleNavigationPanel(boolean needAnimation)
  {
    if (mIsNavigationPanelAnimating)
      return;

    if (mIsSideBySide)
    {
      View navigationPanel = findViewById(R.id.navigation_panel);
      Guideline middleGuideline = findViewById(R.id.middle_guideline);
      ConstraintLayout layout = findViewById(R.id.side_by_side_layout);

      ConstraintSet sideBySideConstraint = new ConstraintSet();
      sideBySideConstraint.clone(layout);

      // A guideline right edge above 0 means the panel is open, so begin is set to 0 to close it;
      // otherwise it is set to the panel width to open it.
      int endPartWidth = middleGuideline.getRight() > 0 ? 0 : getResources().getDimensionPixelSize(R.dimen.side_panel_width);

      sideBySideConstraint.setGuidelineBegin(R.id.middle_guideline, endPartWidth);
      sideBySideConstraint.applyTo(layout);

      if (needAnimation)
      {
        Transition transition = new AutoTransition();
        transition.setDuration(getResources().getInteger(R.integer.sibe_by_side_animation_duration));
        transition.setInterpolator(new AccelerateInterpolator());
        transition.addListener(new TransitionListenerAdapter()
        {
          @Override
          public void onTransitionStart(@NonNull Transition transition)
          {
            mIsNavigationPanelAnimating = true;
            // The open flag flips here; the non-animated branch below does not flip it and follows
            // its current value instead.
            mIsNavigationPanelOpened = !mIsNavigationPanelOpened;
            if (mIsNavigationPanelOpened)
              navigationPanel.setVisibility(View.VISIBLE);
            updateActionBarState();
          }

          @Override
          public void onTransitionEnd(@NonNull Transition transition)
          {
            // The editor width is adjusted after the layout change, once the guideline position is
            // final.
            updateEditorSize();
            transition.removeListener(this);
            mIsNavigationPanelAnimating = false;
            if (!mIsNavigationPanelOpened)
              navigationPanel.setVisibility(View.INVISIBLE);
          }
        });
        TransitionManager.beginDelayedTransition(layout, transition);
      }
      else
      {
        int visibility = mIsNavigationPanelOpened ? View.VISIBLE : View.INVISIBLE;
        navigationPanel.setVisibility(visibility);
        updateActionBarState();
        updateEditorSize();
      }
    }
    else
      NavigationActivity.start(this, NAVIGATION_MENU_REQUESTED);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == NAVIGATION_MENU_REQUESTED)
    {
      // The navigation activity's result codes ask to open a history part or to open the side
      // panel.
      if (resultCode == NavigationActivity.OPEN_PART_RESULT_CODE)
      {
        // The navigation activity returns the part id and its middle-dot flag in the result
        // extras.
        String partId = data.getStringExtra("NavigationActivityOpenPartKey");
        boolean hasMiddleDot = data.getBooleanExtra("NavigationActivityHasMiddleDot", false);
        // Posted on the editor's view so that the entry opens after the view has been laid out
        // again on return.
        mEditorFragment.getView().post(() -> openHistoryEntry(partId, hasMiddleDot));
      }
      else if (resultCode == NavigationActivity.SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE)
      {
        // Sets the flag first, because the non-animated toggle shows the panel according to it.
        mIsNavigationPanelOpened = true;
        toggleNavigationPanel(false);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateActionBarState()
  {
    ActionBar actionBar = getSupportActionBar();
    // The hamburger is hidden while the panel is open, since the panel has its own close request.
    actionBar.setDisplayHomeAsUpEnabled(!mIsNavigationPanelOpened);
  }

  /**
   * Adds or subtracts the panel width from the editor container's explicit width. Example: width
   * 1000 and panel 300 give 700 when the guideline is open and 1300 when closed.
   */
  private void updateEditorSize()
  {
    final WeakReference<MainActivity> self = new WeakReference<>(this);
    runOnUiThread(() -> {
      MainActivity activity = self.get();
      if (activity == null)
        return;

      Guideline middleGuideline = activity.findViewById(R.id.middle_guideline);
      View navigationPanel = activity.findViewById(R.id.navigation_panel);
      int panelSize = navigationPanel.getMeasuredWidth();
      View editorContainer = activity.findViewById(R.id.editor_container);
      ViewGroup.LayoutParams layoutParams = editorContainer.getLayoutParams();
      boolean guideLinePanelOpened = middleGuideline.getRight() > 0;
      layoutParams.width += guideLinePanelOpened ? -panelSize : panelSize;
      editorContainer.setLayoutParams(layoutParams);
    });
  }

  @Override
  public void onNavigationCloseRequest()
  {
    toggleNavigationPanel(true);
  }

  /**
   * Does nothing when the layout has no progress view.
   */
  private void showProgressSpinner(boolean shown)
  {
    if (mProgressView != null)
      mProgressView.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * Reuses a tutorial fragment found by tag or creates a non-popup one, then shows it inside the
   * navigation panel.
   */
  @Override
  public void onTutorialRequested()
  {
    FragmentManager fm = getSupportFragmentManager();
    TutorialFragment tutorialFragment = (TutorialFragment)fm.findFragmentByTag("TutorialFragmentTag");
    if (tutorialFragment == null)
      tutorialFragment = TutorialFragment.newInstance(false);

    setFragmentInNavigation(tutorialFragment);
  }

  @Override
  public void onSymbolListRequested()
  {
    FragmentManager fm = getSupportFragmentManager();
    SymbolListFragment symbolListFragment = (SymbolListFragment)fm.findFragmentByTag("SymbolListFragment");
    if (symbolListFragment == null)
      symbolListFragment = SymbolListFragment.newInstance();

    setFragmentInNavigation(symbolListFragment);
  }

  /**
   * Only works when the embedded navigation fragment is attached; otherwise the request is
   * ignored.
   */
  private void setFragmentInNavigation(IFullScreenFragment fragment)
  {
    if (mNavigationFragment != null && mNavigationFragment.isAdded())
      mNavigationFragment.setFragmentFullScreen(fragment);
  }

  @Override
  public void openHistoryEntry(@NonNull final Entry entry)
  {
    openHistoryEntry(entry.getId(), entry.getHasMiddleDot());
  }

  /**
   * Called on the main thread, the work moves to the background thread; elsewhere it runs
   * directly. An entry saved with a middle dot while the setting is off first asks whether to turn
   * it on.
   */
  public void openHistoryEntry(final String partId, final boolean hasMiddleDot)
  {
    Runnable openHistoryRunnable = (() -> {
      if (mHistory == null)
        return;
      final ContentPart historyPart = mHistoryStorage.openPart(partId);
      boolean middleDot = mSettings.getMiddleDot();
      if (hasMiddleDot && !middleDot)
        new AlertDialog.Builder(this)
          .setTitle(getString(R.string.middle_dot_popup_title))
          .setMessage(getString(R.string.middle_dot_popup_body))
          .setCancelable(true)
          .setNegativeButton(getString(android.R.string.cancel), null)
          .setPositiveButton(getString(R.string.middle_dot_popup_enable),
            (dialog, which) -> {
              // Turns the setting on before opening; the dismiss listener then closes the part
              // after the open.
              mSettings.setMiddleDot(true);
              openPart(historyPart);
            })
          .setOnDismissListener(dialogInterface -> {
            // Every way out of the dialog, accept or cancel, ends in dismiss, which closes the
            // part and its package.
            historyPart.close();
            historyPart.getPackage().close();
          })
          .show();
      else
      {
        openPart(historyPart);
        historyPart.close();
        historyPart.getPackage().close();
      }
    });
    if (Looper.myLooper() == getMainLooper())
      mBackgroundTaskHandlerThread.executeAsync(openHistoryRunnable, true);
    else
      openHistoryRunnable.run();
  }

  /**
   * Loads the part into the history editor, copies it, and lets the editor fragment paste from the
   * clipboard. The part is detached afterwards, so the caller can close it.
   */
  private void openPart(ContentPart part)
  {
    if (mHistory != null)
    {
      mHistoryEditor.setPart(part);
      mHistoryEditor.waitForIdle();
      mHistoryEditor.copy(null);
      if (mEditorFragment != null)
        mEditorFragment.openClipboardPart();
      mHistoryEditor.setPart(null);
    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode)
  {
    super.onActionModeStarted(mode);
    mActionMode = mode;
  }

  @Override
  public void onActionModeFinished(ActionMode mode)
  {
    super.onActionModeFinished(mode);
    mActionMode = null;
  }

  /**
   * A touch on the interceptor only dismisses a floating action mode and consumes the event; any
   * other touch passes through.
   */
  private boolean onTouchInterception(View view, MotionEvent motionEvent)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (mActionMode != null && mActionMode.getType() == ActionMode.TYPE_FLOATING)
      {
        mActionMode.finish();
        return true;
      }
    }
    return false;
  }

  /**
   * Saves and tints the status bar, hides the navigation toolbar and bottom navigation, and throws
   * if the navigation fragment is not registered under its tag.
   */
  @Override
  public void onSelectionModeStarted(SelectionMode selectionMode)
  {
    mSelectionMode = selectionMode;
    if (mOriginalStatusBarColor == 0)
    {
      mOriginalStatusBarColor = getWindow().getStatusBarColor();
      getWindow().setStatusBarColor(
        ResourcesCompat.getColor(getResources(), R.color.history_selection_status_bar_color, getTheme())
      );
    }
    findViewById(R.id.navigation_toolbar).setVisibility(View.GONE);
    NavigationFragment fragment = (NavigationFragment)getSupportFragmentManager().findFragmentByTag("NavigationFragmentTag");
    if (fragment == null)
      throw new IllegalStateException("Unable to find NavigationFragmentTag");
    fragment.hideBottomNavigation();
  }

  /**
   * Restores the saved colour, clears the stored colour and selection mode, and shows the toolbar
   * and bottom navigation again.
   */
  @Override
  public void onSelectionModeExited(SelectionMode selectionMode)
  {
    getWindow().setStatusBarColor(mOriginalStatusBarColor);
    mOriginalStatusBarColor = 0;
    mSelectionMode = null;
    findViewById(R.id.navigation_toolbar).setVisibility(View.VISIBLE);
    NavigationFragment fragment = (NavigationFragment)getSupportFragmentManager().findFragmentByTag("NavigationFragmentTag");
    if (fragment == null)
      throw new IllegalStateException("Unable to find NavigationFragmentTag");
    fragment.showBottomNavigation();

  }

  @Override
  public void onBackPressed()
  {
    // Back first leaves history selection mode; only a second press leaves the activity.
    if (mSelectionMode != null)
      mSelectionMode.finish();
    else
      super.onBackPressed();
  }

}
