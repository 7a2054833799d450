package com.evtatec.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.tutorial.TutorialHelperKt;
import com.evtatec.calculator.util.IClock;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.ShadowNativeFunctions;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Starts the app behind a licence the test accepts, writes on its editor and waits for the app's
 * background threads, running the main looper meanwhile.
 */
final class Apps
{
  private Apps()
  {
  }

  /**
   * The app with a clock that a test moves: history timestamps and the rating prompt follow it.
   */
  public static class ClockedApplication extends CalculatorApplication
  {
    /**
     * The clock lambda reads this field on every call, so changing now moves the app's time at
     * once.
     */
    long now = System.currentTimeMillis();

    @Override
    public IClock getClock()
    {
      return () -> now;
    }
  }

  /**
   * The first non-null value of the supplier, asked until 10 s have passed.
   */
  static <T> T waitFor(Supplier<T> supplier)
  {
    // After the deadline the last value is returned even when it is null. Callers that need a
    // value assert on it.
    long end = System.currentTimeMillis() + 10_000;
    T value;
    while ((value = supplier.get()) == null && System.currentTimeMillis() < end)
    {
      // Idling the main looper lets results posted back from background threads run while waiting.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
    return value;
  }

  /**
   * Runs the main looper until it, the background task thread and the image thread have no work
   * left: each thread has run a marker posted after its earlier work, none has more queued and
   * the background task thread has finished the tasks it was given.
   */
  static void settle()
  {
    Application application = RuntimeEnvironment.getApplication();
    BackgroundTaskHandlerThread background = ((BackgroundTaskHandlerThread.Provider) application).getBackgroundTaskHandlerThread();
    // The image storage is a HandlerThread and is settled like the task thread.
    List<HandlerThread> threads = List.of(background, ((CalculatorApplication) application).getImageStorage());
    do
    {
      shadowOf(Looper.getMainLooper()).idle();
      AtomicInteger done = new AtomicInteger();
      // A marker runs only after everything queued before it. Once all markers have run, the
      // earlier work is done.
      threads.forEach(thread -> new Handler(thread.getLooper()).post(done::incrementAndGet));
      // The loop condition below, not this wait's result, decides whether to go round again.
      waitFor(() -> done.get() == threads.size() ? true : null);
    }
    while (!shadowOf(Looper.getMainLooper()).isIdle() || !background.isIdle() || !threads.stream().allMatch(thread -> thread.getLooper().getQueue().isIdle()));
  }

  /**
   * The app behind a licence that the engine stand-in accepts, past consent and tutorial.
   */
  static Application licensedApplication()
  {
    ShadowNativeFunctions.acceptCertificates();
    Application application = RuntimeEnvironment.getApplication();
    Settings.setUserConsentDone(application, true);
    TutorialHelperKt.setTutorialCompleted(application);
    return application;
  }

  /**
   * The main screen of a licensed app with its editor ready.
   */
  static MainActivity mainScreen()
  {
    return mainScreenController().get();
  }

  /**
   * The same, with the controller that moves it through its lifecycle.
   */
  static ActivityController<MainActivity> mainScreenController()
  {
    licensedApplication();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // getEditor gives null until the editor exists. Wait for it, then let the work its creation
    // started finish.
    waitFor(main.get()::getEditor);
    settle();
    return main;
  }

  /**
   * Writes a stroke with a finger on the editor view, 50 px rightwards from (x, y), that the
   * engine stand-in reads as the label.
   */
  static void write(MainActivity activity, String label, float x, float y)
  {
    ShadowNativeFunctions.readNextInkAs(label);
    View editorView = activity.findViewById(R.id.editor_view);
    long time = SystemClock.uptimeMillis();
    // Down, move and up, 50 ms apart and on one row: a 50 px stroke from x to x + 50.
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + 50, y, 0));
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + 50, y, 0));
    // Lets recognition and history recording reach the main thread before the test looks.
    settle();
  }

  /**
   * Runs the main looper through the given time of its clock: animations, transitions and
   * timeouts end.
   */
  static void run(long millis)
  {
    // Advances the looper's clock, running every message that falls due within millis.
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  /**
   * The editor's content as text, once the app's threads have no work left.
   */
  static String text(MainActivity activity)
  {
    settle();
    try
    {
      return activity.getEditor().export_(null, MimeType.TEXT);
    }
    catch (IOException e)
    {
      // Unchecked, so tests can call this without declaring IOException.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The screen the app asked to start last.
   */
  static Intent started()
  {
    // Each call removes the intent it returns, and returns null once none are left.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Clicks a toolbar's navigation button (close, back or up).
   */
  static void clickNavigation(Toolbar toolbar)
  {
    // Every ImageButton child is clicked; the navigation button is one of them.
    for (int i = 0; i < toolbar.getChildCount(); i++)
      if (toolbar.getChildAt(i) instanceof ImageButton)
        toolbar.getChildAt(i).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Gives the device a browser, which the app asks for before it opens a link.
   */
  static void installBrowser() throws PackageManager.NameNotFoundException
  {
    // Any activity that handles https VIEW intents counts as a browser for the app.
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    // Does nothing if the activity is already present, so repeated calls do not duplicate it.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
  }

  /**
   * Taps the editor view at the point.
   */
  static void tap(MainActivity activity, Point at)
  {
    touch(activity, at, MotionEvent.ACTION_UP);
  }

  /**
   * Long-presses the editor view at the point, which starts a drag: the window then cancels the
   * touch that the drag takes over.
   */
  static void startDrag(MainActivity activity, Point at)
  {
    touch(activity, at, MotionEvent.ACTION_CANCEL);
  }

  private static void touch(MainActivity activity, Point at, int end)
  {
    View editorView = activity.findViewById(R.id.editor_view);
    long time = SystemClock.uptimeMillis();
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
    if (end == MotionEvent.ACTION_CANCEL)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    // Keeps the original down time, with the event time set after the wait.
    editorView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), end, at.x, at.y, 0));
    settle();
  }

  /**
   * The middle of a block, in editor view pixels: the path gives the child's index at each level
   * from the root, e.g. (0, 0) for the first expression's result.
   */
  static Point at(MainActivity activity, int... path)
  {
    Editor editor = activity.getEditor();
    ContentBlock block = editor.getRootBlock();
    // An empty path gives the root block. An index past the children throws
    // ArrayIndexOutOfBoundsException.
    for (int index : path)
      block = block.getChildren()[index];
    Rectangle box = block.getBox();
    // A box at (10, 20) sized 40 × 30 gives (30, 35) in model units, then mapped into view pixels.
    return editor.getRenderer().getViewTransform().apply(box.x + box.width / 2, box.y + box.height / 2);
  }

  /**
   * Plays the system's part in a drag that the app started, of its dragged memory item, from the
   * source to the point of the target view: the drag events that the window dispatches.
   */
  static void drop(MainActivity activity, DragAndDropArea source, View target, float x, float y)
  {
    // The clip is built from the dragged item the same way the app builds it, so the drop gets the
    // data the app put in.
    ClipData clip = activity.getMemory().getDraggedData().toClipData(activity.getString(R.string.uri_type_clipboard_name), false);
    int[] origin = new int[2];
    // Adds the target's window offset: target at (0, 200) with x = 10, y = 20 gives (10, 220).
    target.getLocationInWindow(origin);
    // Same order as the system sends them. Clip data travels only with ACTION_DROP, as on a real
    // device.
    for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
      activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
          .setX(origin[0] + x).setY(origin[1] + y).setLocalState(source).setClipDescription(clip.getDescription())
          .setClipData(action == DragEvent.ACTION_DROP ? clip : null).build());
    settle();
  }

  /**
   * The action modes (floating menus) that the activity starts from now on, as its window hears
   * of them.
   */
  static List<ActionMode> actionModes(Activity activity)
  {
    List<ActionMode> modes = new ArrayList<>();
    // Every call is forwarded to the original callback, so the window behaves as before.
    Window.Callback callback = activity.getWindow().getCallback();
    activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
        new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
          if (method.getName().equals("onActionModeStarted"))
            modes.add((ActionMode) args[0]);
          return method.invoke(callback, args);
        }));
    // The list keeps filling after return, as action modes start.
    return modes;
  }

  static String clipboardText(Activity activity)
  {
    // getPrimaryClip is null when nothing has been copied, so call this only after a copy.
    return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
  }

  /**
   * The texts that the editor view draws.
   */
  static List<String> drawnTexts(MainActivity activity)
  {
    View editorView = activity.findViewById(R.id.editor_view);
    List<String> texts = new ArrayList<>();
    // The view must be laid out, since createBitmap rejects a zero width or height.
    editorView.draw(new Canvas(Bitmap.createBitmap(editorView.getWidth(), editorView.getHeight(), Bitmap.Config.ARGB_8888))
    {
      @Override
      public void drawText(String text, float x, float y, Paint paint)
      {
        texts.add(text);
      }
    });
    return texts;
  }
}
